// Stand-in for Minecraft's MeleeAttackGoal (not the real class): chases the mob's target and hits it when in reach.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Chases the target and swings once its cooldown has run out and the target is within reach.
 */
public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob f_25540_;
    private final double speedModifier;
    private final boolean f_25542_;
    private Path path;
    private int ticksUntilNextPathRecalculation;
    private int f_25548_;
    private long f_25550_ = Long.MIN_VALUE / 2;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.f_25540_ = mob;
        this.speedModifier = speedModifier;
        this.f_25542_ = followingTargetEvenIfNotSeen;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        long now = f_25540_.m_9236_().m_46467_();
        if (now - f_25550_ < 20L) return false;
        f_25550_ = now;
        LivingEntity target = f_25540_.m_5448_();
        if (target == null || !target.m_6084_()) return false;
        path = f_25540_.m_21573_().m_6570_(target, 0);
        return path != null || f_25540_.m_20280_(target) <= m_6639_(target);
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = f_25540_.m_5448_();
        if (target == null || !target.m_6084_()) return false;
        if (target instanceof Player player && (player.m_5833_() || player.m_7500_())) return false;
        // Unlike Minecraft, a goal that follows unseen targets never checks the mob's home
        // restriction here.
        return f_25542_ || !f_25540_.m_21573_().m_26571_();
    }

    @Override
    public void m_8056_() {
        f_25540_.m_21573_().m_26536_(path, speedModifier);
        f_25540_.m_21561_(true);
        ticksUntilNextPathRecalculation = 0;
        f_25548_ = 0;
    }

    @Override
    public void m_8041_() {
        LivingEntity target = f_25540_.m_5448_();
        if (target instanceof Player player && (player.m_5833_() || player.m_7500_())) f_25540_.m_6710_(null);
        f_25540_.m_21561_(false);
        f_25540_.m_21573_().m_26573_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = f_25540_.m_5448_();
        if (target == null) return;
        f_25540_.m_21563_().m_24960_(target, 30.0F, 30.0F);
        double distanceSqr = f_25540_.m_20280_(target);
        ticksUntilNextPathRecalculation = Math.max(ticksUntilNextPathRecalculation - 1, 0);
        // Replans as soon as the timer runs out, where Minecraft also waits for the target to move
        // a block or for a 5% roll.
        if ((f_25542_ || f_25540_.m_21574_().m_148306_(target)) && ticksUntilNextPathRecalculation <= 0) {
            ticksUntilNextPathRecalculation = 4 + f_25540_.m_217043_().m_188503_(7);
            if (distanceSqr > 1024.0D) ticksUntilNextPathRecalculation += 10;
            else if (distanceSqr > 256.0D) ticksUntilNextPathRecalculation += 5;
            if (!f_25540_.m_21573_().m_5624_(target, speedModifier)) ticksUntilNextPathRecalculation += 15;
            ticksUntilNextPathRecalculation = m_186073_(ticksUntilNextPathRecalculation);
        }
        f_25548_ = Math.max(f_25548_ - 1, 0);
        m_6739_(target, distanceSqr);
    }

    protected void m_6739_(LivingEntity target, double distanceSqr) {
        if (distanceSqr <= m_6639_(target) && f_25548_ <= 0) {
            m_25563_();
            f_25540_.m_6674_(InteractionHand.MAIN_HAND);
            f_25540_.m_7327_(target);
        }
    }

    protected void m_25563_() {
        f_25548_ = m_186073_(20);
    }

    protected int m_25565_() {
        return m_186073_(20);
    }

    protected double m_6639_(LivingEntity target) {
        double width = f_25540_.m_20205_() * 2.0F;
        return width * width + target.m_20205_();
    }
}
