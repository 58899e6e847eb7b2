// Stand-in for Minecraft's Mob (not the real class).
package net.minecraft.world.entity;

public abstract class Mob extends LivingEntity {
}
