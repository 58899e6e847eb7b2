// Stand-in for Minecraft's EntityDimensions (not the real class).
package net.minecraft.world.entity;

public class EntityDimensions {
}
