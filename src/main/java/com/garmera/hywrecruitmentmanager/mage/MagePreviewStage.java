/*
 * Builds the arena data once, at class load: an unmodifiable map of floor blocks and a list of
 * sample positions over the same x and z range. The floor lies at y = -1 for x from -36 to 36 and
 * z from -8 to 8, which gives 73 × 17 = 1241 entries. block returns the default state of
 * Blocks.f_50016_ for any position not in the map.
 */
package com.garmera.hywrecruitmentmanager.mage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Fixed floor layout of the preview arena. */
public final class MagePreviewStage {
    private static final Map<BlockPos, BlockState> BLOCKS = build();

    private MagePreviewStage() {}

    public static Map<BlockPos, BlockState> blocks() { return BLOCKS; }

    public static BlockState block(BlockPos pos) {
        return BLOCKS.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }

    /** Every position of the arena volume, from the floor up to y = 6. */
    public static List<BlockPos> samplePositions() { return SAMPLES; }

    private static final List<BlockPos> SAMPLES = samples();

    private static List<BlockPos> samples() {
        ArrayList<BlockPos> result = new ArrayList<>();
        // The loops run x outermost and y innermost, giving 73 × 17 × 8 = 9928 positions in that
        // order.
        for (int x = -36; x <= 36; x++)
            for (int z = -8; z <= 8; z++) for (int y = -1; y <= 6; y++)
                result.add(new BlockPos(x, y, z));
        return List.copyOf(result);
    }

    private static Map<BlockPos, BlockState> build() {
        LinkedHashMap<BlockPos, BlockState> result = new LinkedHashMap<>();
        for (int x = -36; x <= 36; x++)
            for (int z = -8; z <= 8; z++)
                result.put(new BlockPos(x, -1, z), Math.abs(z) <= 1
                        ? Blocks.f_50222_.m_49966_() : Blocks.f_50440_.m_49966_());
        return Collections.unmodifiableMap(result);
    }
}
