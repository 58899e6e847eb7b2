// Stand-in for Minecraft's LivingEntity (not the real class).
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
}
