// Stand-in for the Hundred Years War mod's TargetGoalAccessor (not the real class): HYW's accessor for the mob of a target goal.
package ydmsama.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Mob;

public interface TargetGoalAccessor {
    Mob getMob();
}
