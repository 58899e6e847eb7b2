// Stand-in for Minecraft's LeavesBlock (not the real class).
package net.minecraft.world.level.block;

public class LeavesBlock {
}
