// Stand-in for Minecraft's SoundType (not the real class).
package net.minecraft.world.level.block;

public class SoundType {
}
