/*
 * Lets HybridLocomotion veto a flying mount's own flight toggle on either target class. Before
 * setFlying or setFlyingParams runs, the call is cancelled when rejectNativeFlight returns true
 * for the mob and the requested flag. @Pseudo and require = 0 let the mixin load without failing
 * when a target class or method is absent.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.HybridLocomotion;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels the mount's own flight toggle when HybridLocomotion rejects it. */
@Pseudo
@Mixin(targets = {"com.leon.saintsdragons.server.entity.base.RideableFlyingDragon",
        "com.yahoo.chirpycricket.mythicmounts.entity.FlyingMountEntity"}, remap = false)
public abstract class HybridFlightStateMixin {
    @Inject(method = {"setFlying", "setFlyingParams"}, at = @At("HEAD"),
            cancellable = true, require = 0)
    private void hyrm$honorArmyMode(boolean flying, CallbackInfo callback) {
        // Instances that are not a Mob always fall through to the original method.
        if (((Object) this) instanceof Mob mob
                && HybridLocomotion.rejectNativeFlight(mob, flying)) callback.cancel();
    }
}
