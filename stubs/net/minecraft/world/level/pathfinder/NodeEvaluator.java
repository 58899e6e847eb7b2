// Stand-in for Minecraft's NodeEvaluator (not the real class).
package net.minecraft.world.level.pathfinder;

public class NodeEvaluator {
}
