// Stand-in for Minecraft's GameType (not the real class).
package net.minecraft.world.level;

public class GameType {
}
