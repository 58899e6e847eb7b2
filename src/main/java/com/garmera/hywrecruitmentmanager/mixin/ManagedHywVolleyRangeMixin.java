/*
 * Replaces the value returned by BaseCombatEntity.getAttackReach with the result of
 * ArrowVolley.adjustNativeRange, which receives the entity and that original reach.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ArrowVolley;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * remap = false keeps getAttackReach matched by this exact name instead of through a mapping
 * table.
 */
@Mixin(value = BaseCombatEntity.class, remap = false)
public abstract class ManagedHywVolleyRangeMixin {

    @Inject(method = "getAttackReach", at = @At("RETURN"), cancellable = true)
    private void hyrm$volleyRange(CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(ArrowVolley.adjustNativeRange((BaseCombatEntity) (Object) this, cir.getReturnValue()));
    }
}
