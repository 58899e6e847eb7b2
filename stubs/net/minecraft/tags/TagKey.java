// Stand-in for Minecraft's TagKey (not the real class).
package net.minecraft.tags;

public class TagKey<T> {
}
