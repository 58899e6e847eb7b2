// Stand-in for Minecraft's PathfinderMob (not the real class).
package net.minecraft.world.entity;

public abstract class PathfinderMob extends Mob {
}
