// Stand-in for Minecraft's Snowball (not the real class).
package net.minecraft.world.entity.projectile;

public class Snowball {
}
