// Stand-in for the Hundred Years War mod's FollowEntityGoal (not the real class): walks a unit after its follow target, teleporting when it falls far behind.
package ydmsama.hundred_years_war.main.entity.goals;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class FollowEntityGoal extends Goal {
    private final BaseCombatEntity mob;
    private final double speedModifier;
    private final double followRange;
    private final double triggerRange;
    private final double teleportRange;
    private final double maxTeleportRange;
    private boolean tryRiding;

    /** followRange: where the unit stops; triggerRange: where it starts; teleport between teleportRange and maxTeleportRange. */
    public FollowEntityGoal(BaseCombatEntity mob, double speedModifier, double followRange, double triggerRange,
            double teleportRange, double maxTeleportRange, boolean tryRiding) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.followRange = followRange;
        this.triggerRange = triggerRange;
        this.teleportRange = teleportRange;
        this.maxTeleportRange = maxTeleportRange;
        this.tryRiding = tryRiding;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    public boolean isTryRiding() {
        return tryRiding;
    }

    public void setTryRiding(boolean tryRiding) {
        this.tryRiding = tryRiding;
    }

    @Override
    public boolean m_8036_() {
        Entity target = mob.getActiveFollowTargetEntity();
        return target != null && target.m_6084_() && !mob.m_20159_() && mob.m_20280_(target) > triggerRange * triggerRange;
    }

    @Override
    public boolean m_8045_() {
        Entity target = mob.getActiveFollowTargetEntity();
        return target != null && target.m_6084_() && mob.m_20280_(target) > followRange * followRange;
    }

    @Override
    public void m_8037_() {
        Entity target = mob.getActiveFollowTargetEntity();
        if (target == null) {
            return;
        }
        double distanceSqr = mob.m_20280_(target);
        if (tryRiding && target.m_20197_().isEmpty() && distanceSqr <= 4.0D && mob.m_20329_(target)) {
            return;
        }
        if (distanceSqr >= teleportRange * teleportRange && distanceSqr <= maxTeleportRange * maxTeleportRange) {
            BlockPos spot = target.m_20183_();
            Vec3 volume = new Vec3(mob.m_20205_(), mob.m_20206_(), mob.m_20205_());
            if (isSafeTeleportLocation(spot, volume, true)) {
                mob.m_6021_(spot.m_123341_() + 0.5D, spot.m_123342_(), spot.m_123343_() + 0.5D);
                mob.m_21573_().m_26573_();
                return;
            }
        }
        mob.m_21573_().m_5624_(target, speedModifier);
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
    }

    /** Free space of the given size at the position, standing on a solid block when groundCheck is set. */
    protected boolean isSafeTeleportLocation(BlockPos position, Vec3 volume, boolean groundCheck) {
        if (groundCheck && mob.m_9236_().m_8055_(position.m_7495_()).m_60795_()) {
            return false;
        }
        return mob.m_9236_().m_45756_(mob, mob.m_20191_().m_82386_(
                position.m_123341_() + 0.5D - mob.m_20185_(),
                position.m_123342_() - mob.m_20186_(),
                position.m_123343_() + 0.5D - mob.m_20189_()));
    }
}
