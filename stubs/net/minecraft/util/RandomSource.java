// Stand-in for Minecraft's RandomSource (not the real class).
package net.minecraft.util;

public class RandomSource {
}
