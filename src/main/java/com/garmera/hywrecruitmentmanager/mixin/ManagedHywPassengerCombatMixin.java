/*
 * Two hooks on the native combat entity let mounted managed units keep fighting instead of being
 * held back by native home-position and crew checks. Both skip work when the level's f_46443_ flag
 * is set. Both accept a rider on an autonomous soldier mount that forms a native horse pair, and a
 * passenger of a supported siege transport from the same army. The first hook also accepts any
 * managed rider, while the second accepts a rider with a MountService binding. The crew hook
 * further requires passengerCanFight in the siege case, and never acts for crew-operated siege
 * weapons or hidden passengers.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.CrewOperatedSiegeWeapon;

/**
 * Lets managed riders and passengers of supported siege transports ignore
 * their native home position and keep fighting while mounted.
 */
@Mixin(value = BaseCombatEntity.class, remap = false)
public abstract class ManagedHywPassengerCombatMixin {
    @Inject(method = "shouldIgnoreHomePosition()Z", at = @At("HEAD"),
            cancellable = true)
    private void hyrm$carrierOwnsPassengerHome(
            CallbackInfoReturnable<Boolean> ci) {
        Mob rider = (Mob) (Object) this;
        // Since && binds tighter than ||, each grouped line is a separate case; m_20202_ gives the
        // mount or transport being checked.
        if (!rider.m_9236_().f_46443_ && (MountService.isManagedRider(rider)
                || rider.m_20202_() instanceof Mob autonomous
                && MountService.soldierAutonomous(autonomous)
                && MountService.nativeHorsePair(rider)
                || rider.m_20202_() instanceof Mob carrier
                && CustomSiegeTransport.supports(carrier)
                && MountService.sameArmy(rider, carrier))) {
            // The carrier, not the native home point, decides where the rider goes.
            ci.setReturnValue(true);
        }
    }

    @Inject(method = "canExecuteCrewDependentLogic()Z", at = @At("RETURN"),
            cancellable = true)
    private void hyrm$authorizedPassengerCombat(
            CallbackInfoReturnable<Boolean> ci) {
        Mob rider = (Mob) (Object) this;
        // Runs at return and only upgrades a native false. A native true, the client side, or a
        // crew-operated weapon keeps the native result.
        if (ci.getReturnValue() || rider.m_9236_().f_46443_
                || rider instanceof CrewOperatedSiegeWeapon) {
            return;
        }
        // Hidden passengers keep the native false even when one of the cases below would match.
        if (MountService.hiddenPassenger(rider)) return;
        if (MountService.binding(rider).isPresent()
                || rider.m_20202_() instanceof Mob autonomous
                && MountService.soldierAutonomous(autonomous)
                && MountService.nativeHorsePair(rider)
                || rider.m_20202_() instanceof Mob carrier
                && CustomSiegeTransport.supports(carrier)
                && MountService.sameArmy(rider, carrier)
                && MountService.passengerCanFight(rider)) {
            ci.setReturnValue(true);
        }
    }
}
