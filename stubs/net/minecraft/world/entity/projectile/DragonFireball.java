// Stand-in for Minecraft's DragonFireball (not the real class).
package net.minecraft.world.entity.projectile;

public class DragonFireball {
}
