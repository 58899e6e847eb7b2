// Stand-in for Minecraft's AgeableMob (not the real class).
package net.minecraft.world.entity;

public abstract class AgeableMob extends PathfinderMob {
}
