/*
 * On the server, makes getControlledVehicle return null for a Mob rider when any one of these
 * holds: its vehicle is a supported custom siege transport, it is a managed rider, or the mob
 * driving it is a different mob under NavigationController control. In those cases the rider
 * counts as controlling no vehicle.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class ManagedMountControlMixin {

    @Inject(method = "getControlledVehicle", at = @At("HEAD"), cancellable = true)
    private void hyrm$independentRiderControl(CallbackInfoReturnable<Entity> callback) {
        // Non-Mob entities and client-side levels keep the vanilla result.
        if (!((Object) this instanceof Mob rider) || rider.m_9236_().f_46443_) return;
        Mob driver = MountService.drivingMob(rider);
        // The driver != rider test excludes the case where drivingMob returns the rider itself.
        if (CustomSiegeTransport.supports(rider.m_20202_())
                || MountService.isManagedRider(rider)
                || (driver != rider && NavigationController.isControlled(driver))) {
            callback.setReturnValue(null);
        }
    }
}
