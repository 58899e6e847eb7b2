// Stand-in for the Hundred Years War mod's SkyExposedTargetGoal (not the real class): the target goal of lobbing archers, which may pick targets out of sight under open sky.
package ydmsama.hundred_years_war.main.entity.goals;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

public class SkyExposedTargetGoal extends RelationAwareTargetGoal {
    public SkyExposedTargetGoal(Mob mob) {
        super(mob, false);
    }

    @Override
    protected List<LivingEntity> collectRelationAwareCandidates(AABB area) {
        return super.collectRelationAwareCandidates(area).stream()
                .filter(entity -> entity.m_9236_().m_45527_(entity.m_20183_()))
                .toList();
    }
}
