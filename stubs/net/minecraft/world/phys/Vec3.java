// Stand-in for Minecraft's Vec3 (not the real class).
package net.minecraft.world.phys;

public class Vec3 {
}
