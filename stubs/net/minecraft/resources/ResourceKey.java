// Stand-in for Minecraft's ResourceKey (not the real class).
package net.minecraft.resources;

public class ResourceKey<T> {
}
