// Stand-in for Minecraft's FlyNodeEvaluator (not the real class).
package net.minecraft.world.level.pathfinder;

public class FlyNodeEvaluator {
}
