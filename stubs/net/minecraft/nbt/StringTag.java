// Stand-in for Minecraft's StringTag (not the real class).
package net.minecraft.nbt;

public class StringTag {
}
