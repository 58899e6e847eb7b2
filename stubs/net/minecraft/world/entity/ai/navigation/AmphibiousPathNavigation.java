// Stand-in for Minecraft's AmphibiousPathNavigation (not the real class): walks on land and floats through water.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public class AmphibiousPathNavigation extends PathNavigation {
    public AmphibiousPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder m_5532_(int maxVisitedNodes) {
        // Minecraft uses its amphibious node evaluator here, not the walking one.
        nodeEvaluator = new WalkNodeEvaluator();
        nodeEvaluator.m_77351_(true);
        nodeEvaluator.m_77358_(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    @Override
    protected boolean m_7632_() {
        return true;
    }

    @Override
    protected Vec3 m_7475_() {
        return f_26494_.m_20182_();
    }
}
