// Stand-in for Minecraft's CompoundTag (not the real class).
package net.minecraft.nbt;

public class CompoundTag {
}
