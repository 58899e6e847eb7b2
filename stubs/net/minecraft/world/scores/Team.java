// Stand-in for Minecraft's Team (not the real class).
package net.minecraft.world.scores;

public class Team {
}
