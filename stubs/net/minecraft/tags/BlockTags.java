// Stand-in for Minecraft's BlockTags (not the real class).
package net.minecraft.tags;

public class BlockTags {
}
