// Stand-in for Minecraft's ClipContext (not the real class).
package net.minecraft.world.level;

public class ClipContext {
    public static class Block {
    }
    public static class Fluid {
    }
}
