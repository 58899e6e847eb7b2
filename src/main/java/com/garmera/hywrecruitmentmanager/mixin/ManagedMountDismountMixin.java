/*
 * Wraps Entity.removePassenger with two hooks that share hyrm$leavingDriver. The HEAD hook records
 * whether the departing passenger is the vehicle's m_146895_, and the TAIL hook acts on that
 * record after removal. The capture has to happen first, because after removal the vehicle's
 * passengers may no longer show who was in front.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.MountRuntime;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.PlayerMountControl;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class ManagedMountDismountMixin {
    @Unique private Entity hyrm$leavingDriver;

    @Inject(method = "removePassenger", at = @At("HEAD"))
    private void hyrm$rememberDriver(Entity passenger, CallbackInfo callback) {
        Entity vehicle = (Entity) (Object) this;
        // Null when another passenger is leaving, so the TAIL comparisons below all fail for that
        // entity.
        hyrm$leavingDriver = vehicle.m_146895_() == passenger ? passenger : null;
    }

    @Inject(method = "removePassenger", at = @At("TAIL"))
    private void hyrm$actualDismountHome(Entity passenger, CallbackInfo callback) {
        // passengerRemoved runs on every removal; the flag tells it whether the departing entity
        // was the recorded one.
        MountService.passengerRemoved((Entity) (Object) this, passenger, hyrm$leavingDriver == passenger);
        if (hyrm$leavingDriver == passenger) MountRuntime.playerDismounted((Entity) (Object) this, passenger);
        // Only a Mob vehicle for which MountService.multipleSeats is true gets driverChanged.
        if (hyrm$leavingDriver == passenger
                && (Object) this instanceof Mob mob && MountService.multipleSeats(mob)) {
            PlayerMountControl.driverChanged(mob, passenger);
        }
        // Cleared after use so the field holds no entity reference between calls.
        hyrm$leavingDriver = null;
    }
}
