// Stand-in for Minecraft's ListTag (not the real class).
package net.minecraft.nbt;

public class ListTag {
}
