// Stand-in for Minecraft's Vec3i (not the real class).
package net.minecraft.core;

public class Vec3i {
}
