// Stand-in for Minecraft's Vec3i (not the real class): an integer vector with plain arithmetic.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    protected Vec3i m_142451_(int x) {
        this.x = x;
        return this;
    }

    protected Vec3i m_142448_(int y) {
        this.y = y;
        return this;
    }

    protected Vec3i m_142443_(int z) {
        this.z = z;
        return this;
    }

    public Vec3i m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz);
    }

    public Vec3i m_121955_(Vec3i other) {
        return m_7918_(other.m_123341_(), other.m_123342_(), other.m_123343_());
    }

    public Vec3i m_121996_(Vec3i other) {
        return m_7918_(-other.m_123341_(), -other.m_123342_(), -other.m_123343_());
    }

    public Vec3i m_7494_() {
        return m_6630_(1);
    }

    public Vec3i m_6630_(int distance) {
        return m_5484_(Direction.UP, distance);
    }

    public Vec3i m_7495_() {
        return m_6625_(1);
    }

    public Vec3i m_6625_(int distance) {
        return m_5484_(Direction.DOWN, distance);
    }

    public Vec3i m_121945_(Direction direction) {
        return m_5484_(direction, 1);
    }

    public Vec3i m_5484_(Direction direction, int distance) {
        if (distance == 0) return this;
        return new Vec3i(x + direction.m_122429_() * distance, y + direction.m_122430_() * distance,
                z + direction.m_122431_() * distance);
    }

    public double m_123331_(Vec3i other) {
        return m_203198_(other.m_123341_(), other.m_123342_(), other.m_123343_());
    }

    public double m_203198_(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    // Squared distance from this block's centre to a point.
    public double m_203193_(Position position) {
        double dx = x + 0.5 - position.m_7096_();
        double dy = y + 0.5 - position.m_7098_();
        double dz = z + 0.5 - position.m_7094_();
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public int compareTo(Vec3i other) {
        if (y != other.m_123342_()) return Integer.compare(y, other.m_123342_());
        if (z != other.m_123343_()) return Integer.compare(z, other.m_123343_());
        return Integer.compare(x, other.m_123341_());
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Vec3i v
                && x == v.m_123341_() && y == v.m_123342_() && z == v.m_123343_();
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        // Prints as [x, y, z] in this stub, unlike Minecraft, which prints the class name followed
        // by x=, y= and z= fields.
        return "[" + x + ", " + y + ", " + z + "]";
    }
}
