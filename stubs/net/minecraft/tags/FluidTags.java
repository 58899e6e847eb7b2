// Stand-in for Minecraft's FluidTags (not the real class).
package net.minecraft.tags;

public class FluidTags {
}
