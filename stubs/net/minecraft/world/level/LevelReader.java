// Stand-in for Minecraft's LevelReader (not the real class): read access to a level's blocks, chunks, light and biomes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends CollisionGetter {
    boolean m_7232_(int chunkX, int chunkZ);

    int m_6924_(Heightmap.Types type, int x, int z);

    Holder<Biome> m_204166_(BlockPos pos);

    int m_46803_(BlockPos pos);

    boolean m_5776_();

    DimensionType m_6042_();

    RegistryAccess m_9598_();

    default boolean m_46805_(BlockPos pos) {
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    // The block has nothing that blocks motion above it.
    default boolean m_45527_(BlockPos pos) {
        // This stub judges sky access by the MOTION_BLOCKING heightmap, unlike Minecraft, which
        // compares the sky light at the block with the maximum light level.
        return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
    }

    default boolean m_46855_(AABB box) {
        for (BlockPos pos : BlockPos.m_121976_((int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82289_),
                (int) Math.floor(box.f_82290_), (int) Math.ceil(box.f_82291_) - 1, (int) Math.ceil(box.f_82292_) - 1,
                (int) Math.ceil(box.f_82293_) - 1)) {
            if (!m_6425_(pos).m_76178_()) return true;
        }
        return false;
    }
}
