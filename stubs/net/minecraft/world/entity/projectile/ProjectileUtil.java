// Stand-in for Minecraft's ProjectileUtil (not the real class).
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
