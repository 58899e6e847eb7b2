// Stand-in for Minecraft's GameRules (not the real class).
package net.minecraft.world.level;

public class GameRules {
}
