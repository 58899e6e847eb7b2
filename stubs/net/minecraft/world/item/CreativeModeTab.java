// Stand-in for Minecraft's CreativeModeTab (not the real class).
package net.minecraft.world.item;

public class CreativeModeTab {
    public static class Type {
    }
}
