// Stand-in for Minecraft's SwimNodeEvaluator (not the real class).
package net.minecraft.world.level.pathfinder;

public class SwimNodeEvaluator {
}
