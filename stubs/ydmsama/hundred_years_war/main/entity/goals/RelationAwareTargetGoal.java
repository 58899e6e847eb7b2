// Stand-in for the Hundred Years War mod's RelationAwareTargetGoal (not the real class): targets the nearest mob the HYW relations make an enemy.
package ydmsama.hundred_years_war.main.entity.goals;

import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.phys.AABB;

import ydmsama.hundred_years_war.main.mixins.TargetGoalAccessor;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public class RelationAwareTargetGoal extends TargetGoal implements TargetGoalAccessor {
    private LivingEntity candidate;

    public RelationAwareTargetGoal(Mob mob, boolean mustSee) {
        super(mob, mustSee);
    }

    @Override
    public Mob getMob() {
        return f_26135_;
    }

    protected List<LivingEntity> collectRelationAwareCandidates(AABB area) {
        return f_26135_.m_9236_().m_6443_(LivingEntity.class, area,
                entity -> entity != f_26135_ && entity.m_6084_() && ServerRelationHelper.isEnemyRelation(f_26135_, entity));
    }

    @Override
    public boolean m_8036_() {
        double range = f_26135_.m_21133_(Attributes.f_22277_);
        candidate = collectRelationAwareCandidates(f_26135_.m_20191_().m_82400_(range)).stream()
                .min(Comparator.comparingDouble(f_26135_::m_20280_))
                .orElse(null);
        return candidate != null;
    }

    @Override
    public void m_8056_() {
        f_26135_.m_6710_(candidate);
        super.m_8056_();
    }
}
