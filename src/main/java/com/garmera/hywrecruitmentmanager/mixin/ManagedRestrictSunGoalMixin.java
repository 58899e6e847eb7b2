/*
 * Makes vanilla RestrictSunGoal unusable for any mob that UnitBehaviorRules.protectsFromSun
 * accepts. canUse answers false at HEAD, so the goal never starts and does not keep that mob out
 * of sunlight. Every other mob keeps the vanilla check.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.RestrictSunGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RestrictSunGoal.class)
public abstract class ManagedRestrictSunGoalMixin {
    @Shadow @Final private PathfinderMob f_25859_;

    @Inject(method = "canUse", at = @At("HEAD"), cancellable = true)
    private void hyrm$allowProtectedUnitsIntoSunlight(CallbackInfoReturnable<Boolean> cir) {
        if (UnitBehaviorRules.protectsFromSun(this.f_25859_)) cir.setReturnValue(false);
    }
}
