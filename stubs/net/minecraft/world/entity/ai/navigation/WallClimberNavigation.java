// Stand-in for Minecraft's WallClimberNavigation (not the real class): climbs straight toward its goal when no path is left.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

public class WallClimberNavigation extends GroundPathNavigation {
    private BlockPos pathToPosition;

    public WallClimberNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    public Path m_7864_(BlockPos pos, int accuracy) {
        pathToPosition = pos;
        return super.m_7864_(pos, accuracy);
    }

    @Override
    public Path m_6570_(Entity entity, int accuracy) {
        pathToPosition = entity.m_20183_();
        return super.m_6570_(entity, accuracy);
    }

    @Override
    public boolean m_5624_(Entity entity, double speed) {
        Path path = m_6570_(entity, 0);
        if (path != null) return m_26536_(path, speed);
        pathToPosition = entity.m_20183_();
        speedModifier = speed;
        return true;
    }

    @Override
    public void m_7638_() {
        if (!m_26571_()) {
            super.m_7638_();
            return;
        }
        if (pathToPosition == null) return;
        // Minecraft takes the mob's width as the reach with no floor of 1, and steers to the
        // block's corner rather than its centre.
        double reach = Math.max(f_26494_.m_20205_(), 1.0F);
        double dx = f_26494_.m_20185_() - (pathToPosition.m_123341_() + 0.5D);
        double dz = f_26494_.m_20189_() - (pathToPosition.m_123343_() + 0.5D);
        if (dx * dx + dz * dz < reach * reach && f_26494_.m_20186_() >= pathToPosition.m_123342_() - 0.5D) {
            pathToPosition = null;
        } else {
            f_26494_.m_21566_().m_6849_(pathToPosition.m_123341_() + 0.5D, pathToPosition.m_123342_(),
                    pathToPosition.m_123343_() + 0.5D, speedModifier);
        }
    }
}
