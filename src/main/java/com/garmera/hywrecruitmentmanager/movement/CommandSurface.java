package com.garmera.hywrecruitmentmanager.movement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import ydmsama.hundred_years_war.main.utils.BlockTargetingHelper;

/** Converts block targeting to movement destinations standing on the targeted block. */
public final class CommandSurface {
    private CommandSurface() {
    }

    public static Vec3 feet(BlockGetter level, BlockHitResult hit) {
        if (hit.getType() == HitResult.Type.MISS || level == null) {
            return hit.getLocation();
        }
        BlockPos support = BlockTargetingHelper.resolveCommandTargetPos(level, hit);
        if (support == null) {
            return hit.getLocation();
        }
        VoxelShape shape = level.getBlockState(support).getCollisionShape(level, support);
        double top = shape.isEmpty() ? 1.0 : shape.max(Direction.Axis.Y);
        return new Vec3(
                support.getX() + 0.5,
                support.getY() + top,
                support.getZ() + 0.5);
    }

    /** Block supporting the given feet position, as produced by {@link #feet}. */
    public static BlockPos support(Vec3 feet) {
        return BlockPos.containing(feet.x, feet.y - 1.0e-5, feet.z);
    }
}
