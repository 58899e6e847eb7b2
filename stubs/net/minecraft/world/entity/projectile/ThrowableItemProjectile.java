// Stand-in for Minecraft's ThrowableItemProjectile (not the real class).
package net.minecraft.world.entity.projectile;

public class ThrowableItemProjectile {
}
