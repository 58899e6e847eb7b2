// Stand-in for Minecraft's NbtUtils (not the real class).
package net.minecraft.nbt;

public class NbtUtils {
}
