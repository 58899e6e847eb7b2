// Stand-in for Minecraft's Mth (not the real class).
package net.minecraft.util;

public class Mth {
}
