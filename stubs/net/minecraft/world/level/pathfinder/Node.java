// Stand-in for Minecraft's Node (not the real class): one block position of a path search, with its type and costs.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Node {
    public final int f_77271_;
    public final int f_77272_;
    public final int f_77273_;
    public boolean f_77279_;
    public float f_77281_;
    public BlockPathTypes f_77282_ = BlockPathTypes.BLOCKED;

    // Search bookkeeping: cost from the start, estimate to the goal, and the node this one was reached from.
    float costFromStart;
    float estimateToGoal;
    Node cameFrom;

    public Node(int x, int y, int z) {
        this.f_77271_ = x;
        this.f_77272_ = y;
        this.f_77273_ = z;
    }

    float distanceTo(Node other) {
        float dx = other.f_77271_ - f_77271_;
        float dy = other.f_77272_ - f_77272_;
        float dz = other.f_77273_ - f_77273_;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public BlockPos m_77288_() {
        return new BlockPos(f_77271_, f_77272_, f_77273_);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Node node && f_77271_ == node.f_77271_ && f_77272_ == node.f_77272_ && f_77273_ == node.f_77273_;
    }

    @Override
    public int hashCode() {
        return (f_77272_ * 31 + f_77273_) * 31 + f_77271_;
    }

    @Override
    public String toString() {
        return "Node{x=" + f_77271_ + ", y=" + f_77272_ + ", z=" + f_77273_ + "}";
    }
}
