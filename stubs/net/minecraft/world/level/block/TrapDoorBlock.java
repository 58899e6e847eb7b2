// Stand-in for Minecraft's TrapDoorBlock (not the real class).
package net.minecraft.world.level.block;

public class TrapDoorBlock {
}
