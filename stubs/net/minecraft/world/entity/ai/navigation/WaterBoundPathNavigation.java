// Stand-in for Minecraft's WaterBoundPathNavigation (not the real class): navigation for mobs that stay in water.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.SwimNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public class WaterBoundPathNavigation extends PathNavigation {
    public WaterBoundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder m_5532_(int maxVisitedNodes) {
        // Breaching is always off in this stub; Minecraft turns it on for dolphins.
        nodeEvaluator = new SwimNodeEvaluator(false);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    @Override
    protected boolean m_7632_() {
        return isInLiquid();
    }

    @Override
    protected Vec3 m_7475_() {
        return new Vec3(f_26494_.m_20185_(), f_26494_.m_20227_(0.5D), f_26494_.m_20189_());
    }
}
