// Stand-in for Minecraft's LandRandomPos (not the real class): a random walkable spot around a mob, on its level.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class LandRandomPos {
    public static Vec3 m_148488_(PathfinderMob mob, int horizontalRange, int verticalRange) {
        RandomSource random = mob.m_217043_();
        BlockPos origin = mob.m_20183_();
        for (int attempt = 0; attempt < 10; attempt++) {
            int dx = random.m_188503_(2 * horizontalRange + 1) - horizontalRange;
            int dy = random.m_188503_(2 * verticalRange + 1) - verticalRange;
            int dz = random.m_188503_(2 * horizontalRange + 1) - horizontalRange;
            BlockPos candidate = origin.m_7918_(dx, dy, dz);
            if (!mob.m_9236_().m_46805_(candidate)) continue;
            while (candidate.m_123342_() > mob.m_9236_().m_141937_()
                    && mob.m_9236_().m_8055_(candidate.m_7495_()).m_60795_()) {
                candidate = candidate.m_7495_();
            }
            // Minecraft also rejects spots outside the mob's home restriction or with a
            // pathfinding malus; this stub checks neither.
            if (mob.m_9236_().m_8055_(candidate).m_60795_()) return Vec3.m_82539_(candidate);
        }
        return null;
    }
}
