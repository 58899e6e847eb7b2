// Stand-in for Minecraft's FlyNodeEvaluator (not the real class): flying nodes in all 26 directions through open space.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;

public class FlyNodeEvaluator extends WalkNodeEvaluator {
    @Override
    public Node m_7171_() {
        BlockPos feet = f_77313_.m_20183_();
        Node start = m_5676_(feet.m_123341_(), feet.m_123342_(), feet.m_123343_());
        start.f_77282_ = m_7209_(f_77312_, start.f_77271_, start.f_77272_, start.f_77273_, f_77313_);
        start.f_77281_ = f_77313_.m_21439_(start.f_77282_);
        return start;
    }

    @Override
    public int m_6065_(Node[] neighbors, Node node) {
        int count = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    Node next = m_262834_(node.f_77271_ + dx, node.f_77272_ + dy, node.f_77273_ + dz);
                    // This stub accepts any passable node among the 26 around, unlike Minecraft,
                    // which takes a diagonal only when the straight neighbours it cuts past are
                    // passable too.
                    if (m_77626_(next, node) && count < neighbors.length) neighbors[count++] = next;
                }
            }
        }
        return count;
    }

    // The node at this position if the mob may fly through it, else null.
    protected Node m_262834_(int x, int y, int z) {
        BlockPathTypes type = m_7209_(f_77312_, x, y, z, f_77313_);
        float malus = f_77313_.m_21439_(type);
        if (malus < 0.0F) return null;
        Node node = m_5676_(x, y, z);
        node.f_77282_ = type;
        node.f_77281_ = Math.max(node.f_77281_, malus);
        return node;
    }

    @Override
    public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) {
        BlockPathTypes type = super.m_7209_(level, x, y, z, mob);
        return type == BlockPathTypes.WALKABLE ? BlockPathTypes.OPEN : type;
    }
}
