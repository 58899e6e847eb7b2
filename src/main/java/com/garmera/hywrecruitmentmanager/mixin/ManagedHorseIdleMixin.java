/*
 * Stops horses from starting to graze or rear while MountRuntime.suppressIdle holds for them, by
 * cancelling setEating and setStanding at the head.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.MountRuntime;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Suppresses grazing and rearing while MountRuntime suppresses idle behaviour. */
@Mixin(AbstractHorse.class)
public abstract class ManagedHorseIdleMixin {
    @Inject(method = "setEating", at = @At("HEAD"), cancellable = true)
    private void hyrm$noGrazingDuringTravel(final boolean eating, final CallbackInfo ci) {
        // Only true requests are blocked, so a call with false still goes through and ends an
        // eating state already in progress.
        if (eating && MountRuntime.suppressIdle((Mob) (Object) this)) ci.cancel();
    }

    @Inject(method = "setStanding", at = @At("HEAD"), cancellable = true)
    private void hyrm$noRearingDuringTravel(final boolean standing, final CallbackInfo ci) {
        // The same rule applies to rearing: setStanding(false) is never blocked, so a rearing
        // horse can always stop.
        if (standing && MountRuntime.suppressIdle((Mob) (Object) this)) ci.cancel();
    }
}
