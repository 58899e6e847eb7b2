// Stand-in for Minecraft's RunAroundLikeCrazyGoal (not the real class): an untamed ridden horse runs about.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

/**
 * Minecraft's goal also has a tick step that either tames the horse for a player rider or throws
 * the rider off; this stub has neither.
 */
public class RunAroundLikeCrazyGoal extends Goal {
    private final AbstractHorse horse;
    private final double speedModifier;
    private double posX;
    private double posY;
    private double posZ;

    public RunAroundLikeCrazyGoal(AbstractHorse horse, double speedModifier) {
        this.horse = horse;
        this.speedModifier = speedModifier;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (horse.m_30614_() || !horse.m_20160_()) return false;
        Vec3 position = LandRandomPos.m_148488_(horse, 5, 4);
        if (position == null) return false;
        posX = position.f_82479_;
        posY = position.f_82480_;
        posZ = position.f_82481_;
        return true;
    }

    @Override
    public void m_8056_() {
        horse.m_21573_().m_26519_(posX, posY, posZ, speedModifier);
    }

    @Override
    public boolean m_8045_() {
        return !horse.m_30614_() && !horse.m_21573_().m_26571_() && horse.m_20160_();
    }
}
