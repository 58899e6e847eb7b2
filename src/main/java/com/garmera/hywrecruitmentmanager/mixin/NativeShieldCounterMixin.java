/*
 * After HYW applies blocked damage to one of its combat entities, passes a confirmed shield block
 * to the combat features runtime.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.features.CombatFeaturesRuntime;

import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Mixin(value = BaseCombatEntity.class, remap = false)
public abstract class NativeShieldCounterMixin {
    @Inject(method = "applyBlockedDamage", at = @At("RETURN"))
    private void hyrm$counterAcceptedShieldDefense(
        DamageSource source,
        float amount,
        boolean shieldBlock,
        boolean refreshBlockPose,
        CallbackInfoReturnable<BaseCombatEntity.DefensiveDamageResult> cir
    ) {
        BaseCombatEntity.DefensiveDamageResult result =
            cir.getReturnValue();
        // Nothing is passed on unless the call was a shield block and a non-null result confirms
        // the shield stopped it.
        if (!shieldBlock || result == null || !result.blockedWithShield()) {
            return;
        }

        // Only the part of the hit the shield actually stopped is passed on.
        float damageToBlock = amount - result.amount();
        // For example, a hit of 10 that leaves 3 after the block passes 7.
        CombatFeaturesRuntime.shieldBlocked(
            (BaseCombatEntity) (Object) this, source, damageToBlock
        );
    }
}
