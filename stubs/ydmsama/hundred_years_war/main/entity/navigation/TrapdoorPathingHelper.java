// Stand-in for the Hundred Years War mod's TrapdoorPathingHelper (not the real class): trapdoors units may open on their way.
package ydmsama.hundred_years_war.main.entity.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class TrapdoorPathingHelper {
    private TrapdoorPathingHelper() {
    }

    /** Wooden trapdoors open by hand; iron ones do not. */
    public static boolean isHandOpenableTrapdoor(BlockState state) {
        return state.m_60734_() instanceof TrapDoorBlock && state.m_204336_(BlockTags.f_13102_);
    }

    /** Opens or closes the trapdoor at pos; false when there is none or it is already so. */
    public static boolean setOpen(Level level, BlockPos pos, boolean open) {
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof TrapDoorBlock) || !state.m_61138_(BlockStateProperties.f_61446_)
                || state.m_61143_(BlockStateProperties.f_61446_) == open) {
            return false;
        }
        return level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61446_, open), 3);
    }
}
