// Stand-in for Minecraft's AbstractHurtingProjectile (not the real class).
package net.minecraft.world.entity.projectile;

public class AbstractHurtingProjectile {
}
