// Stand-in for Minecraft's Projectile (not the real class).
package net.minecraft.world.entity.projectile;

public class Projectile {
}
