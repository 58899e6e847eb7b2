// Stand-in for Minecraft's Path (not the real class).
package net.minecraft.world.level.pathfinder;

public class Path {
}
