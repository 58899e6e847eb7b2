// Stand-in for Minecraft's AABB (not the real class).
package net.minecraft.world.phys;

public class AABB {
}
