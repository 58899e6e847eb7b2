// Stand-in for Minecraft's ItemLike (not the real class).
package net.minecraft.world.level;

public class ItemLike {
}
