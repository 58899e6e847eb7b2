// Stand-in for the Hundred Years War mod's VerticalTraversalHelper (not the real class): ladder and climbable checks for pathing.
package ydmsama.hundred_years_war.main.entity.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class VerticalTraversalHelper {
    private VerticalTraversalHelper() {
    }

    public static boolean isPathfindingClimbable(BlockState state) {
        return state.m_204336_(BlockTags.f_13082_);
    }

    /** A cell a climbing unit can stand in: a climbable block there or right below. */
    public static boolean isLadderTraversalCell(BlockGetter level, BlockPos pos) {
        return isPathfindingClimbable(level.m_8055_(pos)) || isPathfindingClimbable(level.m_8055_(pos.m_7495_()));
    }

    /** Whether a unit of the given height in blocks can step into a ladder column at pos. */
    public static boolean isPassableLadderEntry(BlockGetter level, BlockPos pos, int height) {
        boolean ladder = false;
        for (int dy = 0; dy < height; dy++) {
            BlockPos cell = pos.m_6630_(dy);
            BlockState state = level.m_8055_(cell);
            if (isPathfindingClimbable(state)) {
                ladder = true;
            } else if (!state.m_60812_(level, cell).m_83281_()) {
                return false;
            }
        }
        return ladder;
    }
}
