// Stand-in for Minecraft's AgeableMob (not the real class).
package net.minecraft.world.entity;

public class AgeableMob {
}
