// Stand-in for Minecraft's Direction (not the real class): the six block faces with their unit steps.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public enum Direction {
    DOWN(0, -1, 0, Axis.Y),
    UP(0, 1, 0, Axis.Y),
    NORTH(0, 0, -1, Axis.Z),
    SOUTH(0, 0, 1, Axis.Z),
    WEST(-1, 0, 0, Axis.X),
    EAST(1, 0, 0, Axis.X);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;

    Direction(int stepX, int stepY, int stepZ, Axis axis) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
    }

    public int m_122429_() {
        return stepX;
    }

    public int m_122430_() {
        return stepY;
    }

    public int m_122431_() {
        return stepZ;
    }

    public Axis m_122434_() {
        return axis;
    }

    public enum Axis implements Predicate<Direction> {
        X, Y, Z;
}
