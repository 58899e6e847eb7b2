/*
 * Lets an explicit attack order get past the blacklist in
 * CombatTargetingHelper.isBlacklistedTarget. When the attacker is explicitly attacking the target
 * and CombatRules.commandable allows it, the check returns false at the head. Every other case
 * runs the base check.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatRules;
import com.garmera.hywrecruitmentmanager.combat.CombatService;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.utils.CombatTargetingHelper;

@Mixin(value = CombatTargetingHelper.class, remap = false)
public abstract class ManagedExplicitAttackBlacklistMixin {
    @Inject(method = "isBlacklistedTarget", at = @At("HEAD"), cancellable = true)
    private static void hyrm$explicitTarget(BaseCombatEntity attacker, LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        if (CombatService.explicitlyAttacking(attacker, target) && CombatRules.commandable(attacker, target)) cir.setReturnValue(false);
    }
}
