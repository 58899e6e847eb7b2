// Stand-in for Minecraft's AbstractArrow (not the real class).
package net.minecraft.world.entity.projectile;

public class AbstractArrow {
    public static class Pickup {
    }
}
