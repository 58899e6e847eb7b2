// Stand-in for Minecraft's DoorBlock (not the real class).
package net.minecraft.world.level.block;

public class DoorBlock {
}
