// Stand-in for Minecraft's PathNavigationRegion (not the real class): a level's blocks between two corners, for a path search.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.material.FluidState;

public class PathNavigationRegion implements CollisionGetter {
    private final Level level;
    private final BlockPos min;
    private final BlockPos max;

    /**
     * Unlike Minecraft, whose region copies the covered chunks when it is built, this stub keeps
     * only the level and the two corners and reads the live level on every call.
     */
    public PathNavigationRegion(Level level, BlockPos first, BlockPos second) {
        this.level = level;
        this.min = new BlockPos(Math.min(first.m_123341_(), second.m_123341_()), Math.min(first.m_123342_(), second.m_123342_()),
                Math.min(first.m_123343_(), second.m_123343_()));
        this.max = new BlockPos(Math.max(first.m_123341_(), second.m_123341_()), Math.max(first.m_123342_(), second.m_123342_()),
                Math.max(first.m_123343_(), second.m_123343_()));
    }

    // Blocks outside the region's chunk columns read as air, as they would when not loaded.
    private boolean covers(BlockPos pos) {
        return pos.m_123341_() >> 4 >= min.m_123341_() >> 4 && pos.m_123341_() >> 4 <= max.m_123341_() >> 4
                && pos.m_123343_() >> 4 >= min.m_123343_() >> 4 && pos.m_123343_() >> 4 <= max.m_123343_() >> 4;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return covers(pos) ? level.m_8055_(pos) : Blocks.f_50016_.m_49966_();
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return covers(pos) ? level.m_7702_(pos) : null;
    }

    @Override
    public WorldBorder m_6857_() {
        return level.m_6857_();
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }

    @Override
    public int m_141928_() {
        return level.m_141928_();
    }
}
