// Stand-in for Minecraft's FenceGateBlock (not the real class).
package net.minecraft.world.level.block;

public class FenceGateBlock {
}
