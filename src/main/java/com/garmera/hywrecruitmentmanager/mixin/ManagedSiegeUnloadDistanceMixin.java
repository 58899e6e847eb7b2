/*
 * Rescales the unload distance and the unload height range that three siege entity types report,
 * passing each native return value through SiegeUnloadScaling.distance together with the siege
 * mob.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.siege.SiegeUnloadScaling;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.siege.BatteringRamEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.EngineerOperatedSiegeEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.SiegeTowerEntity;

@Mixin(value = {SiegeTowerEntity.class, BatteringRamEntity.class, EngineerOperatedSiegeEntity.class}, remap = false)
public abstract class ManagedSiegeUnloadDistanceMixin {
    @Inject(method = {"getMaxUnloadDistance", "getUnloadHeightRange"}, at = @At("RETURN"), cancellable = true)
    private void hyrm$scaleUnloadRange(CallbackInfoReturnable<Double> ci) {
        // Runs at return, so the native value is always computed first and then replaced, even
        // when scaling leaves it unchanged.
        ci.setReturnValue(SiegeUnloadScaling.distance((Mob) (Object) this, ci.getReturnValue()));
    }
}
