// Stand-in for Minecraft's AvoidEntityGoal (not the real class): runs away from the nearest entity of a class.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob mob;
    protected final Class<T> avoidClass;
    protected final float maxDist;
    private final double walkSpeedModifier;
    private final double sprintSpeedModifier;
    protected T toAvoid;
    protected Path path;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walkSpeedModifier,
            double sprintSpeedModifier) {
        this.mob = mob;
        this.avoidClass = avoidClass;
        this.maxDist = maxDist;
        this.walkSpeedModifier = walkSpeedModifier;
        this.sprintSpeedModifier = sprintSpeedModifier;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        toAvoid = null;
        double best = Double.MAX_VALUE;
        // The real goal grows this box only 3 blocks vertically and also skips creative players.
        for (T candidate : mob.m_9236_().m_6443_(avoidClass, mob.m_20191_().m_82400_(maxDist),
                entity -> entity != mob && entity.m_6084_() && !entity.m_5833_())) {
            double distanceSqr = mob.m_20280_(candidate);
            if (distanceSqr < best && distanceSqr <= maxDist * maxDist) {
                best = distanceSqr;
                toAvoid = candidate;
            }
        }
        if (toAvoid == null) return false;
        Vec3 away = mob.m_20182_().m_82546_(toAvoid.m_20182_());
        if (away.m_82556_() < 1.0E-6D) away = new Vec3(1.0D, 0.0D, 0.0D);
        // The mob flees in a straight line to maxDist away, while the real goal picks a random
        // spot away from the threat, within 16 blocks across and 7 up or down.
        Vec3 flee = mob.m_20182_().m_82549_(away.m_82541_().m_82490_(maxDist));
        if (toAvoid.m_20275_(flee.f_82479_, flee.f_82480_, flee.f_82481_) < best) return false;
        path = mob.m_21573_().m_26524_(flee.f_82479_, flee.f_82480_, flee.f_82481_, 0);
        return path != null;
    }

    @Override
    public boolean m_8045_() {
        return !mob.m_21573_().m_26571_();
    }

    @Override
    public void m_8056_() {
        mob.m_21573_().m_26536_(path, walkSpeedModifier);
    }

    @Override
    public void m_8041_() {
        toAvoid = null;
    }

    @Override
    public void m_8037_() {
        if (toAvoid == null) return;
        mob.m_21573_().m_26517_(mob.m_20280_(toAvoid) < 49.0D ? sprintSpeedModifier : walkSpeedModifier);
    }
}
