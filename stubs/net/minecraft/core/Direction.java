// Stand-in for Minecraft's Direction (not the real class).
package net.minecraft.core;

public class Direction {
    public static class Axis {
    }
    public static class Plane {
    }
}
