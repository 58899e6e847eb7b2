// Stand-in for Minecraft's Arrow (not the real class).
package net.minecraft.world.entity.projectile;

public class Arrow {
}
