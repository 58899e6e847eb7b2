// Stand-in for Minecraft's Scoreboard (not the real class).
package net.minecraft.world.scores;

public class Scoreboard {
}
