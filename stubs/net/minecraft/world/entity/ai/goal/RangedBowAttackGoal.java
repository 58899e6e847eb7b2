// Stand-in for Minecraft's RangedBowAttackGoal (not the real class): draws the bow, releases after a full draw.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.BowItem;

/**
 * Stops in range after 20 ticks of sight and otherwise walks toward the target, then shoots
 * through the mob's item use.
 */
public class RangedBowAttackGoal<T extends Monster & RangedAttackMob> extends Goal {
    private final T mob;
    private final double speedModifier;
    private final int attackIntervalMin;
    private final float f_25785_;
    private int attackTime = -1;
    private int seeTime;

    public RangedBowAttackGoal(T mob, double speedModifier, int attackIntervalMin, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackIntervalMin = attackIntervalMin;
        this.f_25785_ = attackRadius * attackRadius;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return mob.m_5448_() != null && holdingBow();
    }

    private boolean holdingBow() {
        return mob.m_21093_(stack -> stack.m_41720_() instanceof BowItem);
    }

    @Override
    public boolean m_8045_() {
        return (m_8036_() || !mob.m_21573_().m_26571_()) && holdingBow();
    }

    @Override
    public void m_8056_() {
        mob.m_21561_(true);
    }

    @Override
    public void m_8041_() {
        mob.m_21561_(false);
        seeTime = 0;
        attackTime = -1;
        mob.m_5810_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        if (target == null) return;
        double distanceSqr = mob.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        boolean canSee = mob.m_21574_().m_148306_(target);
        if (canSee != seeTime > 0) seeTime = 0;
        seeTime += canSee ? 1 : -1;
        // Unlike Minecraft, a mob in range only stops here and never strafes around the target.
        if (distanceSqr <= f_25785_ && seeTime >= 20) mob.m_21573_().m_26573_();
        else mob.m_21573_().m_5624_(target, speedModifier);
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        if (mob.m_6117_()) {
            if (!canSee && seeTime < -60) {
                mob.m_5810_();
            } else if (canSee && mob.m_21252_() >= 20) {
                mob.m_5810_();
                mob.m_6504_(target, drawPower(mob.m_21252_()));
                attackTime = attackIntervalMin;
            }
        } else if (--attackTime <= 0 && seeTime >= -60) {
            mob.m_6672_(mob.m_21205_().m_41720_() instanceof BowItem ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
        }
    }

    private static float drawPower(int ticks) {
        float power = ticks / 20.0F;
        power = (power * power + power * 2.0F) / 3.0F;
        return Math.min(power, 1.0F);
    }
}
