// Stand-in for Minecraft's FlyingMob (not the real class).
package net.minecraft.world.entity;

public abstract class FlyingMob extends Mob {
}
