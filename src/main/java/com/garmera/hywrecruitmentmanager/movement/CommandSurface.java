/*
 * Turns a block hit into a standing point centred on the resolved support block at the top of its
 * collision shape; support maps such a point back to that block.
 */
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
        // A miss, or no level, returns the raw hit location without resolving a block.
        if (hit.m_6662_() == HitResult.Type.MISS || level == null) {
            return hit.m_82450_();
        }
        BlockPos support = BlockTargetingHelper.resolveCommandTargetPos(level, hit);
        if (support == null) {
            return hit.m_82450_();
        }
        VoxelShape shape = level.m_8055_(support).m_60812_(level, support);
        // A block with no collision shape counts as full height, so the point sits at y+1; a
        // bottom slab's top gives y+0.5.
        double top = shape.m_83281_() ? 1.0 : shape.m_83297_(Direction.Axis.Y);
        return new Vec3(
                support.m_123341_() + 0.5,
                support.m_123342_() + top,
                support.m_123343_() + 0.5);
    }

    /** Block supporting the given feet position, as produced by {@link #feet}. */
    public static BlockPos support(Vec3 feet) {
        // Subtracting 1e-5 keeps a feet Y that lies exactly on a block top, such as 65.0, inside
        // the block below (64).
        return BlockPos.m_274561_(feet.f_82479_, feet.f_82480_ - 1.0e-5, feet.f_82481_);
    }
}
