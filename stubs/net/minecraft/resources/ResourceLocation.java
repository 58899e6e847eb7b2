// Stand-in for Minecraft's ResourceLocation (not the real class).
package net.minecraft.resources;

public class ResourceLocation {
}
