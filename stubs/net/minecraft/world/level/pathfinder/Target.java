// Stand-in for Minecraft's Target (not the real class): a goal node of a path search.
package net.minecraft.world.level.pathfinder;

public class Target extends Node {
    public Target(int x, int y, int z) {
        super(x, y, z);
    }
}
