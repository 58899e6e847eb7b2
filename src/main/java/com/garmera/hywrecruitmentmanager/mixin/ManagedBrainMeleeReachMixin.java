/*
 * Replaces the result of Mob.isWithinMeleeAttackRange with a squared-distance check against
 * CombatReach.meleeDistanceSqr. This happens when CombatReach treats the pair as scaled, or when
 * the mob is managed and is either customized or has a positive ManagedCombatCompat range. In
 * every other case the vanilla check runs.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedCombatCompat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
public abstract class ManagedBrainMeleeReachMixin {

    @Inject(method = "isWithinMeleeAttackRange", at = @At("HEAD"), cancellable = true)
    private void hyrm$scaledBody(LivingEntity target, CallbackInfoReturnable<Boolean> callback) {
        Mob mob = (Mob) (Object) this;
        if (CombatReach.scaledPair(mob, target)
                || (CombatReach.managed(mob)
                && (CombatReach.customized(mob) || ManagedCombatCompat.range(mob) > 0))) {
            // The comparison uses <=, so if meleeDistanceSqr returns 9.0, a measured value of 8.41
            // passes and 9.0 also passes.
            callback.setReturnValue(
                    mob.m_20280_(target) <= CombatReach.meleeDistanceSqr(mob, target));
        }
    }
}
