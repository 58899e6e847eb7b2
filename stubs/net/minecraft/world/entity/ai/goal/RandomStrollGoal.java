// Stand-in for Minecraft's RandomStrollGoal (not the real class): now and then walks to a random nearby spot.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected final double speedModifier;
    protected int interval;
    protected boolean forceTrigger;

    public RandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this(mob, speedModifier, 120);
    }

    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.interval = interval;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_20160_()) return false;
        // Minecraft also skips the stroll when the mob has been idle for 100 ticks or more.
        if (!forceTrigger && mob.m_217043_().m_188503_(m_183277_(interval)) != 0) return false;
        Vec3 position = m_7037_();
        if (position == null) return false;
        wantedX = position.f_82479_;
        wantedY = position.f_82480_;
        wantedZ = position.f_82481_;
        forceTrigger = false;
        return true;
    }

    protected Vec3 m_7037_() {
        // Minecraft picks any nearby spot here; land-only spots belong to its water-avoiding
        // subclass.
        return LandRandomPos.m_148488_(mob, 10, 7);
    }

    @Override
    public boolean m_8045_() {
        return !mob.m_21573_().m_26571_() && !mob.m_20160_();
    }

    @Override
    public void m_8056_() {
        mob.m_21573_().m_26519_(wantedX, wantedY, wantedZ, speedModifier);
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
    }
}
