// Stand-in for Minecraft's LiquidBlock (not the real class).
package net.minecraft.world.level.block;

public class LiquidBlock {
}
