// Stand-in for Minecraft's PathNavigationRegion (not the real class).
package net.minecraft.world.level;

public class PathNavigationRegion {
}
