// Stand-in for Minecraft's SmallFireball (not the real class).
package net.minecraft.world.entity.projectile;

public class SmallFireball {
}
