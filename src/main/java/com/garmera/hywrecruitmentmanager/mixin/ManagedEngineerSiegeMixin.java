/*
 * Gives engineers that NativeSiegeService approves direct use of an EngineerOperatedSiegeEntity's
 * operator seat. Seat assignment and the mount check are forced toward that single seat.
 * addPassenger notifies the service before the base logic runs. While
 * NativeSiegeService.genericOperator returns a mob, the siege counts as crewed, melee mode is
 * turned off and the operator's body is aligned. In that case the base syncOperationalState is
 * skipped and lastOperationalState is held true.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.siege.NativeSiegeService;

import java.util.Map;
import java.util.Optional;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.siege.EngineerOperatedSiegeEntity;
import ydmsama.hundred_years_war.main.entity.utils.MultiSeatVehicle;

@Mixin(value = EngineerOperatedSiegeEntity.class, remap = false)
public abstract class ManagedEngineerSiegeMixin {
    @Shadow @Final private MultiSeatVehicle.Seat operatorSeat;
    @Shadow @Final private Map<Entity, MultiSeatVehicle.Seat> entitySeatMap;
    @Shadow @Final private static EntityDataAccessor<Boolean> ENGINEER_IN_MELEE_MODE;
    @Shadow private boolean lastOperationalState;

    @Inject(method = "assignSeat", at = @At("HEAD"), cancellable = true)
    private void hyrm$assignManagedEngineer(Entity passenger, CallbackInfoReturnable<Optional<MultiSeatVehicle.Seat>> callback) {
        Entity siege = (Entity)(Object)this;
        if (!NativeSiegeService.engineerSeatAllowed(siege, passenger)) return;
        // A seat held by someone else yields Optional.empty. Assigning the same passenger again
        // just rewrites the same seat and map entry.
        if (this.operatorSeat.isOccupied() && this.operatorSeat.getOccupant() != passenger) { callback.setReturnValue(Optional.empty()); return; }
        this.operatorSeat.setOccupant(passenger); this.entitySeatMap.put(passenger, this.operatorSeat); callback.setReturnValue(Optional.of(this.operatorSeat));
    }

    @Inject(method = "canEntityMount", at = @At("HEAD"), cancellable = true)
    private void hyrm$allowManagedEngineer(Entity passenger, CallbackInfoReturnable<Boolean> callback) {
        Entity siege = (Entity)(Object)this;
        if (NativeSiegeService.authorizedEngineer(siege, passenger)) {
            // For a commanded native engineer not yet on this siege (m_20202_ differs), the answer
            // only checks that m_20197_ is empty and the seat is free or already theirs. No seat
            // is reserved here.
            if (NativeSiegeService.commandedNativeEngineer(siege, passenger) && passenger.m_20202_() != siege) {
                callback.setReturnValue(siege.m_20197_().isEmpty() && (!this.operatorSeat.isOccupied() || this.operatorSeat.getOccupant() == passenger)); return;
            }
            // This path calls assignSeat, which passes through hyrm$assignManagedEngineer, so a
            // passing mount check has already occupied the operator seat. Passengers not
            // authorized fall through to the base canEntityMount.
            callback.setReturnValue(siege.m_20197_().isEmpty() && ((MultiSeatVehicle)this).assignSeat(passenger).isPresent());
        }
    }

    /**
     * remap = true because addPassenger is a base game method, unlike the other targets in this
     * class.
     */
    @Inject(method = "addPassenger", at = @At("HEAD"), remap = true)
    private void hyrm$commitNativeEngineer(Entity passenger, CallbackInfo callback) {
        NativeSiegeService.mountedNativeEngineer((Entity)(Object)this, passenger);
    }

    @Inject(method = "hasOperationalCrew", at = @At("RETURN"), cancellable = true)
    private void hyrm$managedOperationalCrew(CallbackInfoReturnable<Boolean> callback) {
        // Runs at RETURN, so the base result is kept unless a generic operator exists.
        if (NativeSiegeService.genericOperator((Entity)(Object)this) != null) callback.setReturnValue(true);
    }

    @Inject(method = "syncOperationalState", at = @At("HEAD"), cancellable = true)
    private void hyrm$maintainManagedEngineer(CallbackInfo callback) {
        Entity siege = (Entity)(Object)this;
        Mob operator = NativeSiegeService.genericOperator(siege); if (operator == null) return;
        // Clears ENGINEER_IN_MELEE_MODE, calls m_6710_(null) and m_21573_().m_26573_() on the
        // operator, and sets lastOperationalState before cancelling. A generic operator therefore
        // always leaves the siege marked operational.
        siege.m_20088_().m_135381_(ENGINEER_IN_MELEE_MODE, false); operator.m_6710_(null); operator.m_21573_().m_26573_(); this.lastOperationalState = true; callback.cancel();
    }

    @Inject(method = "shouldAlignEngineerBodyToVehicle", at = @At("RETURN"), cancellable = true)
    private void hyrm$alignManagedEngineer(Entity passenger, CallbackInfoReturnable<Boolean> callback) {
        if (passenger == NativeSiegeService.genericOperator((Entity)(Object)this)) callback.setReturnValue(true);
    }
}
