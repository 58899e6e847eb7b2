// Stand-in for Minecraft's RangedCrossbowAttackGoal (not the real class): charges the crossbow, waits, then fires.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.CrossbowItem;

/**
 * Steps through the CrossbowState cycle each tick, and walks at half speed once charging has
 * begun.
 */
public class RangedCrossbowAttackGoal<T extends Monster & RangedAttackMob & CrossbowAttackMob> extends Goal {
    /**
     * Minecraft reads the charge time from the held crossbow stack instead of using this fixed
     * count.
     */
    private static final int CHARGE_TICKS = 25;
    private final T mob;
    private CrossbowState crossbowState = CrossbowState.UNCHARGED;
    private final double speedModifier;
    private final float f_25808_;
    private int seeTime;
    private int attackDelay;

    public RangedCrossbowAttackGoal(T mob, double speedModifier, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.f_25808_ = attackRadius * attackRadius;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = mob.m_5448_();
        return target != null && target.m_6084_() && holdingCrossbow();
    }

    private boolean holdingCrossbow() {
        return mob.m_21093_(stack -> stack.m_41720_() instanceof CrossbowItem);
    }

    @Override
    public boolean m_8045_() {
        return m_8036_() || !mob.m_21573_().m_26571_() && holdingCrossbow();
    }

    @Override
    public void m_8041_() {
        mob.m_21561_(false);
        mob.m_6710_(null);
        seeTime = 0;
        if (mob.m_6117_()) {
            mob.m_5810_();
            mob.m_6136_(false);
        }
        crossbowState = CrossbowState.UNCHARGED;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        if (target == null) return;
        boolean canSee = mob.m_21574_().m_148306_(target);
        if (canSee != seeTime > 0) seeTime = 0;
        seeTime += canSee ? 1 : -1;
        double distanceSqr = mob.m_20280_(target);
        boolean approach = (distanceSqr > f_25808_ || seeTime < 5) && attackDelay == 0;
        // Minecraft throttles this path request with a random delay, but this stub issues it every
        // tick.
        if (approach) mob.m_21573_().m_5624_(target, crossbowState == CrossbowState.UNCHARGED ? speedModifier : speedModifier * 0.5D);
        else mob.m_21573_().m_26573_();
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        switch (crossbowState) {
            case UNCHARGED -> {
                if (approach) return;
                mob.m_6672_(mob.m_21205_().m_41720_() instanceof CrossbowItem ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
                crossbowState = CrossbowState.CHARGING;
                mob.m_6136_(true);
            }
            case CHARGING -> {
                if (!mob.m_6117_()) crossbowState = CrossbowState.UNCHARGED;
                if (mob.m_21252_() >= CHARGE_TICKS) {
                    mob.m_5810_();
                    crossbowState = CrossbowState.CHARGED;
                    attackDelay = 20 + mob.m_217043_().m_188503_(20);
                    mob.m_6136_(false);
                }
            }
            case CHARGED -> {
                if (--attackDelay <= 0) crossbowState = CrossbowState.READY_TO_ATTACK;
            }
            case READY_TO_ATTACK -> {
                if (!canSee) return;
                mob.m_6504_(target, 1.0F);
                crossbowState = CrossbowState.UNCHARGED;
            }
        }
    }

    enum CrossbowState {
        UNCHARGED,
        CHARGING,
        CHARGED,
        READY_TO_ATTACK
    }
}
