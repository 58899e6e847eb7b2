// Stand-in for Minecraft's Blocks (not the real class).
package net.minecraft.world.level.block;

public class Blocks {
}
