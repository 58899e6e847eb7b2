/*
 * Lets NativeIdleHealing veto health changes on any LivingEntity. heal is checked against
 * m_21223_() plus the amount, and setHealth against the requested value. Either call is cancelled
 * at HEAD when blocks returns true, so none of its body runs.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.NativeIdleHealing;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class ManagedIdleHealingMixin {

    @Inject(method = "heal", at = @At("HEAD"), cancellable = true)
    private void idleHeal(float amount, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // The sum is the value heal would aim for, so the veto rule sees the same kind of number
        // for both entry points.
        if (NativeIdleHealing.blocks(self, self.m_21223_() + amount)) ci.cancel();
    }

    @Inject(method = "setHealth", at = @At("HEAD"), cancellable = true)
    private void idleReset(float health, CallbackInfo ci) {
        if (NativeIdleHealing.blocks((LivingEntity) (Object) this, health)) ci.cancel();
    }
}
