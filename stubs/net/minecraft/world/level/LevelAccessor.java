// Stand-in for Minecraft's LevelAccessor (not the real class).
package net.minecraft.world.level;

public class LevelAccessor {
}
