/*
 * Adjusts MeleeAttackGoal's timing and reach. Cooldowns stored by resetAttackCooldown and reported
 * by getAttackInterval both go through AttackSpeed.cooldown, so the two stay consistent.
 * getAttackReachSqr is replaced by CombatReach.meleeDistanceSqr under the conditions below.
 * canContinueToUse is forced true for managed mounted units whose target is still in reach.
 * NativeMeleeGoalRange is implemented by delegating to the goal's own m_6639_.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.AttackSpeed;
import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.combat.NativeMeleeGoalRange;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedCombatCompat;
import com.garmera.hywrecruitmentmanager.mounts.MountService;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MeleeAttackGoal.class)
public abstract class ManagedMeleeReachMixin implements NativeMeleeGoalRange {

    @Shadow @Final protected PathfinderMob f_25540_;
    @Shadow private int f_25548_;

    @Shadow protected abstract double m_6639_(LivingEntity target);

    @Override
    public double hyrm$nativeMeleeRangeSqr(LivingEntity target) {
        // Calls the shadowed protected m_6639_, so other code can read the goal's range through
        // the interface.
        return m_6639_(target);
    }

    @Inject(method = "resetAttackCooldown", at = @At("TAIL"))
    private void hyrm$attackSpeed(CallbackInfo ci) {
        // Runs after vanilla has stored its cooldown in f_25548_. AttackSpeed.cooldown receives
        // that stored value, and its result replaces it.
        f_25548_ = AttackSpeed.cooldown(f_25540_, f_25548_);
    }

    @Inject(method = "getAttackInterval", at = @At("RETURN"), cancellable = true)
    private void hyrm$attackInterval(CallbackInfoReturnable<Integer> cir) {
        // The interval passes through the same function as the stored cooldown, so both report
        // matching timing.
        cir.setReturnValue(AttackSpeed.cooldown(f_25540_, cir.getReturnValue()));
    }

    @Inject(method = "getAttackReachSqr", at = @At("HEAD"), cancellable = true)
    private void hyrm$configuredReach(LivingEntity target, CallbackInfoReturnable<Double> cir) {
        // Reach is replaced when the mob and target form a scaled pair, or when the mob is managed
        // and is either customised or has a positive ManagedCombatCompat range. Otherwise the
        // vanilla reach stands.
        if (CombatReach.scaledPair(this.f_25540_, target)
                || (CombatReach.managed(this.f_25540_)
                && (CombatReach.customized(this.f_25540_) || ManagedCombatCompat.range(this.f_25540_) > 0.0D))) {
            cir.setReturnValue(CombatReach.meleeDistanceSqr(this.f_25540_, target));
        }
    }

    /**
     * Managed carriers and riders keep the melee goal running while the live target
     * is inside the configured melee reach.
     */
    @Inject(method = "canContinueToUse", at = @At("HEAD"), cancellable = true)
    private void hyrm$stationaryMountAttack(CallbackInfoReturnable<Boolean> cir) {
        // Vanilla logic decides unless the mob is managed, is an army carrier or managed rider,
        // and has an m_5448_ target for which m_6084_ is true.
        if (!CombatReach.managed(this.f_25540_)
                || !(MountService.isArmyCarrier(this.f_25540_) || MountService.isManagedRider(this.f_25540_))
                || this.f_25540_.m_5448_() == null || !this.f_25540_.m_5448_().m_6084_()) return;
        // Squared distance from m_20280_ is compared with squared reach. Only true is ever forced,
        // so once out of reach the vanilla answer applies.
        if (this.f_25540_.m_20280_(this.f_25540_.m_5448_())
                <= CombatReach.meleeDistanceSqr(this.f_25540_, this.f_25540_.m_5448_())) {
            cir.setReturnValue(true);
        }
    }
}
