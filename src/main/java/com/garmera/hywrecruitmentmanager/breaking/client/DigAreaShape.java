/*
 * Lists the block positions a dig area covers between two clicked blocks. CUBOID returns every
 * block of the box. The staircase shapes lay rows along the longer horizontal axis, each row's
 * floor one lower (STAIRCASE) or one higher (STAIRCASE_UP), and clear a column from a shared top
 * height down to each floor. The output stops at limit entries.
 */
package com.garmera.hywrecruitmentmanager.breaking.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public enum DigAreaShape {
    CUBOID("Cuboid"),
    STAIRCASE("Staircase Down"),
    STAIRCASE_UP("Staircase Up");

    private final String label;

    DigAreaShape(String label) { this.label = label; }

    public String label() { return label; }

    public List<BlockPos> blocks(BlockPos first, BlockPos second, int limit) {
        // A limit of zero or less yields an empty list.
        if (limit <= 0) return List.of();
        ArrayList<BlockPos> result = new ArrayList<>(Math.min(limit, 512));
        if (this == CUBOID) {
            for (BlockPos pos : BlockPos.m_121940_(first, second)) {
                result.add(pos.m_7949_());
                if (result.size() >= limit) break;
            }
            return result;
        }

        int primaryDelta = second.m_123341_() - first.m_123341_();
        int sideDelta = second.m_123343_() - first.m_123343_();
        // Ties pick x. Example: first (0,64,0), second (3,70,1) gives length 3 and width 1 along
        // x; the second click's y is ignored.
        boolean primaryAxisX = Math.abs(primaryDelta) >= Math.abs(sideDelta);
        int length = Math.abs(primaryAxisX ? primaryDelta : sideDelta);
        int width = Math.abs(primaryAxisX ? sideDelta : primaryDelta);
        int primarySign = Integer.signum(primaryAxisX ? primaryDelta : sideDelta);
        int sideSign = Integer.signum(primaryAxisX ? sideDelta : primaryDelta);
        boolean ascending = this == STAIRCASE_UP;
        // In that example STAIRCASE tops at 65, with floors 64 to 61, giving 2 to 5 blocks per
        // column. STAIRCASE_UP tops at 68, with floors 64 to 67, giving 5 down to 2.
        int headroomMaxY = first.m_123342_() + (ascending ? length : 0) + 1;
        for (int row = 0; row <= length; row++) {
            int floorY = first.m_123342_() + (ascending ? row : -row);
            for (int offset = 0; offset <= width; offset++) {
                int x = first.m_123341_() + (primaryAxisX ? row * primarySign : offset * sideSign);
                int z = first.m_123343_() + (primaryAxisX ? offset * sideSign : row * primarySign);
                // Each column is listed from the top down.
                for (int y = headroomMaxY; y >= floorY; y--) {
                    result.add(new BlockPos(x, y, z));
                    if (result.size() >= limit) return result;
                }
            }
        }
        return result;
    }
}
