// Stand-in for the Hundred Years War mod's LadderAwareNodeEvaluator (not the real class): the walk node evaluator HYW ground units path with.
package ydmsama.hundred_years_war.main.entity.navigation;

import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

public class LadderAwareNodeEvaluator extends WalkNodeEvaluator {
    public LadderAwareNodeEvaluator() {
    }
}
