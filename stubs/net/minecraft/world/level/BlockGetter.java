// Stand-in for Minecraft's BlockGetter (not the real class): reads blocks and fluids and casts rays through them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    // Walks the blocks along the segment in order and returns the first block or fluid shape hit, or a miss at the end.
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.from();
        Vec3 to = context.to();
        if (from.equals(to)) return missAt(from, to);
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        // The walk runs exactly from from to to, while the game stretches the walked segment a
        // tiny distance past both ends, so the blocks tested at a boundary can differ.
        int x = (int) Math.floor(from.f_82479_);
        int y = (int) Math.floor(from.f_82480_);
        int z = (int) Math.floor(from.f_82481_);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double nextX = deltaX * (stepX > 0 ? 1.0 - frac(from.f_82479_) : frac(from.f_82479_));
        double nextY = deltaY * (stepY > 0 ? 1.0 - frac(from.f_82480_) : frac(from.f_82480_));
        double nextZ = deltaZ * (stepZ > 0 ? 1.0 - frac(from.f_82481_) : frac(from.f_82481_));
        while (true) {
            BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z));
            if (hit != null) return hit;
            if (nextX > 1.0 && nextY > 1.0 && nextZ > 1.0) return missAt(from, to);
            if (nextX < nextY && nextX < nextZ) {
                x += stepX;
                nextX += deltaX;
            } else if (nextY < nextZ) {
                y += stepY;
                nextY += deltaY;
            } else {
                z += stepZ;
                nextZ += deltaZ;
            }
        }
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos) {
        BlockState state = m_8055_(pos);
        VoxelShape blockShape = context.blockShape(state, this, pos);
        BlockHitResult blockHit = blockShape.m_83220_(context.from(), context.to(), pos);
        FluidState fluid = m_6425_(pos);
        BlockHitResult fluidHit = context.fluidShape(fluid, this, pos).m_83220_(context.from(), context.to(), pos);
        if (blockHit == null) return fluidHit;
        if (fluidHit == null) return blockHit;
        return fluidHit.m_82450_().m_82557_(context.from()) < blockHit.m_82450_().m_82557_(context.from()) ? fluidHit : blockHit;
    }

    private static BlockHitResult missAt(Vec3 from, Vec3 to) {
        Vec3 delta = from.m_82546_(to);
        Direction face = Math.abs(delta.f_82479_) >= Math.abs(delta.f_82480_) && Math.abs(delta.f_82479_) >= Math.abs(delta.f_82481_)
                ? (delta.f_82479_ > 0 ? Direction.EAST : Direction.WEST)
                : Math.abs(delta.f_82480_) >= Math.abs(delta.f_82481_) ? (delta.f_82480_ > 0 ? Direction.UP : Direction.DOWN)
                : (delta.f_82481_ > 0 ? Direction.SOUTH : Direction.NORTH);
        return BlockHitResult.m_82426_(to, face, BlockPos.m_274446_(to));
    }

    private static double frac(double value) {
        return value - Math.floor(value);
    }
}
