// Stand-in for Minecraft's FlyingPathNavigation (not the real class): navigation over fly nodes, always free to replan.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.FlyNodeEvaluator;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

/**
 * Replanning here needs only liquid, where Minecraft also requires that floating is enabled.
 */
public class FlyingPathNavigation extends PathNavigation {
    public FlyingPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder m_5532_(int maxVisitedNodes) {
        nodeEvaluator = new FlyNodeEvaluator();
        nodeEvaluator.m_77351_(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    @Override
    protected boolean m_7632_() {
        return !f_26494_.m_20159_() || isInLiquid();
    }

    @Override
    protected Vec3 m_7475_() {
        return f_26494_.m_20182_();
    }
}
