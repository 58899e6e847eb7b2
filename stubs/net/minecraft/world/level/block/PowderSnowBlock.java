// Stand-in for Minecraft's PowderSnowBlock (not the real class).
package net.minecraft.world.level.block;

public class PowderSnowBlock {
}
