/*
 * Keeps a managed Wither's movement and head aiming under the unit system's control. At the start
 * of aiStep it records a velocity to keep, then writes it back just before the superclass aiStep
 * runs, overwriting the Wither's own change in between. On each server AI step both side heads are
 * aimed at the main target or at id 0, and ranged head shots are cancelled when that target is
 * missing or may not be hit.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatRules;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import java.util.Arrays;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WitherBoss.class)
public abstract class ManagedWitherCombatMixin {
    @Shadow @Final private int[] f_31428_;
    /**
     * Set at the head of aiStep and read by the second aiStep injection in the same tick; null
     * means the velocity is left alone.
     */
    @Unique private Vec3 hyrm$orderedVelocity;

    /*
     * The Wither changes its own velocity in aiStep. Keep the ordered velocity,
     * or zero when natural travel is locked, and restore it afterwards.
     */
    @Inject(method = "aiStep", at = @At("HEAD"))
    private void hyrm$saveNavigation(CallbackInfo ci) {
        WitherBoss boss = (WitherBoss) (Object) this;
        // Navigation control wins over locked travel: a controlled unit keeps its current
        // velocity, a locked one gets zero, and unmanaged or free units get null.
        hyrm$orderedVelocity = UnitBehaviorRules.managed(boss)
            && NavigationController.isControlled(boss)
            ? boss.m_20184_()
            : UnitBehaviorRules.managed(boss)
                && CombatService.locksNaturalTravel(boss)
                ? Vec3.f_82478_
                : null;
        // Clear the main head's target so the vanilla frame does not steer
        // toward it.
        if (hyrm$orderedVelocity != null) {
            boss.m_31454_(0, 0);
        }
    }

    /**
     * Runs right before the call to Monster.aiStep, so the saved velocity replaces whatever the
     * Wither set earlier in its own aiStep.
     */
    @Inject(method = "aiStep", at = @At(
        value = "INVOKE", target = "Lnet/minecraft/world/entity/monster/Monster;aiStep()V"))
    private void hyrm$restoreNavigation(CallbackInfo ci) {
        if (hyrm$orderedVelocity != null) {
            ((WitherBoss) (Object) this).m_20256_(hyrm$orderedVelocity);
        }
    }

    // A managed Wither aims both side heads at its main target, or at nothing
    // when that target may not be attacked.
    @Inject(method = "customServerAiStep", at = @At("HEAD"))
    private void hyrm$armyHeads(CallbackInfo ci) {
        WitherBoss boss = (WitherBoss) (Object) this;
        if (!UnitBehaviorRules.managed(boss)) {
            return;
        }
        // Every entry of the shadowed array is zeroed before the side heads are aimed again.
        Arrays.fill(f_31428_, 0);
        LivingEntity target = boss.m_5448_();
        // Id 0 stands for no target, the same value used above for the main head.
        int id = target == null || !CombatRules.allowed(boss, target)
            || CombatService.suppressDamage(boss, target)
            ? 0
            : target.m_19879_();
        // Only indices 1 and 2 are set here; index 0 is not touched by this step.
        for (int head = 1; head <= 2; head++) {
            boss.m_31454_(head, id);
        }
    }

    @Inject(method = "performRangedAttack(IDDDZ)V", at = @At("HEAD"), cancellable = true)
    private void hyrm$guardHeadShot(
        int head, double x, double y, double z, boolean dangerous, CallbackInfo ci
    ) {
        WitherBoss boss = (WitherBoss) (Object) this;
        if (!UnitBehaviorRules.managed(boss)) {
            return;
        }
        LivingEntity target = boss.m_5448_();
        if (target == null || !CombatRules.allowed(boss, target)
            || CombatService.suppressDamage(boss, target)) {
            // The check mirrors the head aiming above and uses the Wither's main target, not the
            // coordinates passed to the shot.
            ci.cancel();
        }
    }
}
