// Stand-in for Minecraft's ItemTags (not the real class).
package net.minecraft.tags;

public class ItemTags {
}
