// Stand-in for the Hundred Years War mod's PathSurfaceSupport (not the real class): floor heights of partial blocks for pathing.
package ydmsama.hundred_years_war.main.entity.pathing;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PathSurfaceSupport {
    private PathSurfaceSupport() {
    }

    /** The top of whatever the block below pos offers to stand on, or NaN when there is nothing. */
    public static double getSupportedFloorLevel(BlockGetter level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        VoxelShape shape = level.m_8055_(below).m_60812_(level, below);
        return shape.m_83281_() ? Double.NaN : below.m_123342_() + shape.m_83297_(Direction.Axis.Y);
    }

    /** Like getSupportedFloorLevel, counting only parts of the shape under the block's centre. */
    public static double getCenterSupportFloorLevel(BlockGetter level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        double top = Double.NaN;
        for (AABB box : boxes(level, below)) {
            if (box.f_82288_ <= 0.5D && box.f_82291_ >= 0.5D && box.f_82290_ <= 0.5D && box.f_82293_ >= 0.5D) {
                double y = below.m_123342_() + box.f_82292_;
                top = Double.isNaN(top) ? y : Math.max(top, y);
            }
        }
        return top;
    }

    /** The centre is held up by a shape that does not cover the whole block top. */
    public static boolean hasPartialCenterSupport(BlockGetter level, BlockPos pos) {
        boolean center = false;
        boolean full = false;
        for (AABB box : boxes(level, pos)) {
            if (box.f_82288_ <= 0.5D && box.f_82291_ >= 0.5D && box.f_82290_ <= 0.5D && box.f_82293_ >= 0.5D) {
                center = true;
            }
            if (box.f_82288_ <= 0.0D && box.f_82291_ >= 1.0D && box.f_82290_ <= 0.0D && box.f_82293_ >= 1.0D) {
                full = true;
            }
        }
        return center && !full;
    }

    private static List<AABB> boxes(BlockGetter level, BlockPos pos) {
        return level.m_8055_(pos).m_60812_(level, pos).m_83299_();
    }
}
