// Stand-in for Minecraft's AreaEffectCloud (not the real class).
package net.minecraft.world.entity;

public class AreaEffectCloud extends Entity {
}
