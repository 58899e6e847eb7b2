// Stand-in for Minecraft's PathFinder (not the real class).
package net.minecraft.world.level.pathfinder;

public class PathFinder {
}
