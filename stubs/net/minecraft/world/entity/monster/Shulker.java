// Stand-in for Minecraft's Shulker (not the real class).
package net.minecraft.world.entity.monster;

public class Shulker {
}
