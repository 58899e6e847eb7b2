/*
 * Refuses random stroll goals at the wrapper for two kinds of mob. A water-avoiding stroll is
 * refused when swimming avoidance is enabled for its mob. Otherwise, any random stroll is refused
 * for a managed mob that is fighting and is not a BaseCombatEntity. Both canUse and
 * canContinueToUse are hooked, so a stroll that is already running also stops.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.movement.SwimmingAvoidance;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Mixin(WrappedGoal.class)
public abstract class ManagedSwimmingAvoidanceMixin {
    @Shadow public abstract net.minecraft.world.entity.ai.goal.Goal m_26015_();

    @Inject(method = { "canUse", "canContinueToUse" }, at = @At("HEAD"), cancellable = true)
    private void hyrm$allowSwimming(CallbackInfoReturnable<Boolean> cir) {
        Goal goal = m_26015_();
        if (!(goal instanceof RandomStrollGoal)) return;
        // Every RandomStrollGoal reaching this line is cast to ManagedStrollMobAccess to get its
        // mob; the wrapper itself is not asked for one.
        PathfinderMob mob = ((ManagedStrollMobAccess) goal).hyrm$strollMob();
        // A water-avoiding goal whose mob lacks swimming avoidance still falls through to the
        // fighting check below.
        if (goal instanceof WaterAvoidingRandomStrollGoal && SwimmingAvoidance.enabled(mob)) cir.setReturnValue(false);
        else if (!(mob instanceof BaseCombatEntity)
            && NativeTemplateSettings.managed(mob) && CombatService.isFighting(mob)) cir.setReturnValue(false);
    }
}
