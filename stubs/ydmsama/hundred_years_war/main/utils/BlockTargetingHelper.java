// Stand-in for the Hundred Years War mod's BlockTargetingHelper (not the real class): where a picked block sends a command.
package ydmsama.hundred_years_war.main.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.BlockHitResult;

public final class BlockTargetingHelper {
    private BlockTargetingHelper() {
    }

    /** The block a unit would stand on: the picked block, or the one below when the pick hit open space. */
    public static BlockPos resolveCommandTargetPos(BlockGetter level, BlockHitResult hit) {
        BlockPos picked = hit.m_82425_();
        if (level.m_8055_(picked).m_60812_(level, picked).m_83281_()) {
            return picked.m_7495_();
        }
        return picked;
    }
}
