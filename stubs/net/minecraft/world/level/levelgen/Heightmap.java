// Stand-in for Minecraft's Heightmap (not the real class): which blocks count when looking for a column's top.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    /**
     * Blocking motion here means a non-empty collision shape; Minecraft asks the block state's own
     * motion-blocking check instead.
     */
    private static boolean blocksMotion(BlockState state) {
        return !state.m_60795_() && !state.m_60812_(null, BlockPos.f_121853_).m_83281_();
    }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.m_60795_()),
        WORLD_SURFACE(state -> !state.m_60795_()),
        OCEAN_FLOOR_WG(Heightmap::blocksMotion),
        OCEAN_FLOOR(Heightmap::blocksMotion),
        MOTION_BLOCKING(state -> blocksMotion(state) || !state.m_60819_().m_76178_()),
        MOTION_BLOCKING_NO_LEAVES(state -> (blocksMotion(state) || !state.m_60819_().m_76178_())
                && !(state.m_60734_() instanceof LeavesBlock) && !state.m_204336_(BlockTags.f_13035_));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> m_64299_() {
            return isOpaque;
        }
    }
}
