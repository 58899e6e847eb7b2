// Stand-in for the Hundred Years War mod's HoldGoal (not the real class): keeps a unit where it stands while its hold order lasts.
package ydmsama.hundred_years_war.main.entity.goals;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class HoldGoal extends Goal {
    private final BaseCombatEntity mob;

    public HoldGoal(BaseCombatEntity mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return true;
    }

    @Override
    public void m_8056_() {
        mob.setCommandHold(true);
        mob.setHolding(true);
        mob.setHomePosition(mob.m_20183_());
    }

    @Override
    public boolean m_8045_() {
        return mob.commandHold();
    }

    @Override
    public void m_8037_() {
        mob.m_21573_().m_26573_();
    }
}
