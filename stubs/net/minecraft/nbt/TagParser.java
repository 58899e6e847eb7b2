// Stand-in for Minecraft's TagParser (not the real class).
package net.minecraft.nbt;

public class TagParser {
}
