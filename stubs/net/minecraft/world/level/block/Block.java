// Stand-in for Minecraft's Block (not the real class).
package net.minecraft.world.level.block;

public class Block {
}
