// Stand-in for the Hundred Years War mod's TargetAttackGoal (not the real class): a commanded attack on one target.
package ydmsama.hundred_years_war.main.entity.goals;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class TargetAttackGoal extends Goal {
    private final BaseCombatEntity mob;
    private final double speedModifier;
    private final double attackReach;
    private final LivingEntity target;

    public TargetAttackGoal(BaseCombatEntity mob, double speedModifier, double attackReach, LivingEntity target) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackReach = attackReach;
        this.target = target;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    public LivingEntity getTarget() {
        return target;
    }

    @Override
    public boolean m_8036_() {
        return target != null && target.m_6084_();
    }

    @Override
    public void m_8056_() {
        mob.setHywTarget(target);
        mob.setForceAttackTarget(true);
    }

    @Override
    public void m_8037_() {
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        if (mob.m_20280_(target) > attackReach * attackReach) {
            mob.m_21573_().m_5624_(target, speedModifier);
        } else {
            mob.m_21573_().m_26573_();
        }
    }

    @Override
    public void m_8041_() {
        mob.setForceAttackTarget(false);
    }
}
