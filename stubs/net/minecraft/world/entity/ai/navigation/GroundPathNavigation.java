// Stand-in for Minecraft's GroundPathNavigation (not the real class): walking navigation that can open doors and avoid sun.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public class GroundPathNavigation extends PathNavigation {
    private boolean avoidSun;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder m_5532_(int maxVisitedNodes) {
        nodeEvaluator = new WalkNodeEvaluator();
        nodeEvaluator.m_77351_(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    @Override
    protected boolean m_7632_() {
        return f_26494_.m_20096_() || isInLiquid() || f_26494_.m_20159_();
    }

    @Override
    protected Vec3 m_7475_() {
        return f_26494_.m_20182_();
    }

    public void m_26477_(boolean canOpenDoors) {
        nodeEvaluator.m_77355_(canOpenDoors);
    }

    /**
     * The flag is only stored; nothing here trims the path to keep out of sunlight as Minecraft
     * does.
     */
    public void m_26490_(boolean avoidSun) {
        this.avoidSun = avoidSun;
    }
}
