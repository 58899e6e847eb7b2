// Stand-in for Minecraft's ThrowableProjectile (not the real class).
package net.minecraft.world.entity.projectile;

public class ThrowableProjectile {
}
