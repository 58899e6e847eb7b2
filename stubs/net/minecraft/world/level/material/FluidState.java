// Stand-in for Minecraft's FluidState (not the real class).
package net.minecraft.world.level.material;

public class FluidState {
}
