// Stand-in for Minecraft's SwimNodeEvaluator (not the real class): swimming nodes through water in six directions.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;

public class SwimNodeEvaluator extends NodeEvaluator {
    private final boolean allowBreaching;

    public SwimNodeEvaluator(boolean allowBreaching) {
        this.allowBreaching = allowBreaching;
    }

    @Override
    public Node m_7171_() {
        BlockPos feet = f_77313_.m_20183_();
        return m_5676_(feet.m_123341_(), feet.m_123342_(), feet.m_123343_());
    }

    @Override
    public Target m_7568_(double x, double y, double z) {
        return new Target((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    @Override
    public int m_6065_(Node[] neighbors, Node node) {
        int count = 0;
        // Each neighbour is one block tested alone; Minecraft's swim evaluator checks every block
        // of the mob's width and height, and starts from its bounding box corner, not its block
        // position.
        for (Direction direction : Direction.values()) {
            int x = node.f_77271_ + direction.m_122429_();
            int y = node.f_77272_ + direction.m_122430_();
            int z = node.f_77273_ + direction.m_122431_();
            BlockPathTypes type = m_7209_(f_77312_, x, y, z, f_77313_);
            if (f_77313_.m_21439_(type) < 0.0F || count >= neighbors.length) continue;
            Node next = m_5676_(x, y, z);
            next.f_77282_ = type;
            next.f_77281_ = f_77313_.m_21439_(type);
            if (!next.f_77279_) neighbors[count++] = next;
        }
        return count;
    }

    @Override
    public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) {
        return m_8086_(level, x, y, z);
    }

    @Override
    public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        if (level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) return BlockPathTypes.WATER;
        if (allowBreaching && level.m_8055_(pos).m_60795_()) return BlockPathTypes.BREACH;
        return BlockPathTypes.BLOCKED;
    }
}
