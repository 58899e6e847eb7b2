/*
 * Forwards Hundred Years War's better-combat attack animation start and stop sends to
 * PreviewNativeVisuals at the head of each method. Neither hook cancels, so the original packet
 * handling still runs after the forward.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mage.PreviewNativeVisuals;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.network.ServerPacketHandler;

@Mixin(value = ServerPacketHandler.class, remap = false)
public abstract class PreviewHywAnimationMixin {
    @Inject(method = "sendBetterCombatAttackAnimation", at = @At("HEAD"), remap = false)
    private static void hyrm$attack(
            BaseCombatEntity actor,
            int hand,
            String name,
            float length,
            float upswing,
            CallbackInfo ci) {
        PreviewNativeVisuals.hywAttack(actor, hand, name, length, upswing, false);
    }

    @Inject(method = "sendBetterCombatAttackAnimationStop", at = @At("HEAD"), remap = false)
    private static void hyrm$stop(BaseCombatEntity actor, float length, CallbackInfo ci) {
        // A stop carries no hand, animation name or upswing, so 0, an empty name and 0.0F fill
        // those slots, and the final true marks the call as a stop.
        PreviewNativeVisuals.hywAttack(actor, 0, "", length, 0.0F, true);
    }
}
