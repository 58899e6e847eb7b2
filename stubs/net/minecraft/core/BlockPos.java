// Stand-in for Minecraft's BlockPos (not the real class).
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos {
    }
}
