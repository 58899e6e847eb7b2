// Stand-in for Minecraft's FollowOwnerGoal (not the real class): a tamed animal walks after its owner.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class FollowOwnerGoal extends Goal {
    private final TamableAnimal f_25283_;
    private LivingEntity owner;
    private final double speedModifier;
    private int timeToRecalcPath;
    private final float stopDistance;
    private final float startDistance;
    protected final boolean canFly;

    public FollowOwnerGoal(TamableAnimal tamable, double speedModifier, float startDistance, float stopDistance,
            boolean canFly) {
        this.f_25283_ = tamable;
        this.speedModifier = speedModifier;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
        this.canFly = canFly;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity candidate = f_25283_.m_269323_();
        // Minecraft also refuses when the pet is ordered to sit or is leashed.
        if (candidate == null || candidate.m_5833_() || f_25283_.m_20160_()) return false;
        if (f_25283_.m_20280_(candidate) < startDistance * startDistance) return false;
        owner = candidate;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return !f_25283_.m_21573_().m_26571_() && f_25283_.m_20280_(owner) > stopDistance * stopDistance;
    }

    @Override
    public void m_8056_() {
        timeToRecalcPath = 0;
    }

    @Override
    public void m_8041_() {
        owner = null;
        f_25283_.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        f_25283_.m_21563_().m_24960_(owner, 10.0F, 40.0F);
        if (--timeToRecalcPath > 0) return;
        timeToRecalcPath = m_186073_(10);
        if (f_25283_.m_20280_(owner) >= 144.0D) {
            // Minecraft instead tries random safe spots near the owner and may leave the pet where
            // it is.
            f_25283_.m_6021_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
            f_25283_.m_21573_().m_26573_();
        } else {
            f_25283_.m_21573_().m_5624_(owner, speedModifier);
        }
    }

}
