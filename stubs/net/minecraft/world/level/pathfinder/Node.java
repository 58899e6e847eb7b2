// Stand-in for Minecraft's Node (not the real class).
package net.minecraft.world.level.pathfinder;

public class Node {
}
