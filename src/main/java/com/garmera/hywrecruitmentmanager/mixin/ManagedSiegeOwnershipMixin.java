/*
 * Guards ownership and boarding for three siege entity types that the army-unit system has
 * enrolled. Around each syncOperationalState call, the head hook records the enrolled unit's owner
 * in a per-instance field. The return hook then writes that owner back and clears the field, so
 * any ownership change made by the sync is undone. Mounting and seat assignment both ask
 * NativeSiegeService.boardingAllowed and refuse the passenger when it says no.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.siege.NativeSiegeService;
import com.garmera.hywrecruitmentmanager.unit.ArmyUnit;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.siege.BatteringRamEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.EngineerOperatedSiegeEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.SiegeTowerEntity;
import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.entity.utils.MultiSeatVehicle;

/** Keeps the owner of enrolled siege engines and restricts who may board them. */
@Mixin(value = {EngineerOperatedSiegeEntity.class, BatteringRamEntity.class, SiegeTowerEntity.class}, remap = false)
public abstract class ManagedSiegeOwnershipMixin {
    // Reset at the start of every sync, so a value left over from an earlier call is never
    // restored.
    @Unique private UUID hyrm$ownerBeforeCrewSync;

    /**
     * Remembers the enrolled unit's owner before the crew sync runs, so it can
     * be restored afterwards if the sync changed it.
     */
    @Inject(method = "syncOperationalState", at = @At("HEAD"))
    private void hyrm$captureEnrolledOwner(CallbackInfo callback) {
        hyrm$ownerBeforeCrewSync = null;
        Mob siege = (Mob) (Object) this;
        // Client-side instances record nothing, so the return hook restores no owner there.
        if (siege.m_9236_().f_46443_) return;
        // Resolution failures of these two exception types leave the field null, so that sync then
        // runs with no owner restored.
        try {
            ArmyUnit unit = UnitService.resolve(siege).orElse(null);
            // The owner is recorded only when the unit reports being owned by its own identity's
            // owner id.
            if (unit != null && unit.isOwnedBy(unit.identity().ownerId()))
                hyrm$ownerBeforeCrewSync = unit.identity().ownerId();
        } catch (IllegalArgumentException | IllegalStateException ignored) {}
    }

    @Inject(method = "syncOperationalState", at = @At("RETURN"))
    private void hyrm$preserveEnrolledOwner(CallbackInfo callback) {
        if (hyrm$ownerBeforeCrewSync != null) {
            ((BaseCombatSupport) this).m_30586_(hyrm$ownerBeforeCrewSync);
            // Clearing the field after the write keeps a later sync from restoring a stale owner.
            hyrm$ownerBeforeCrewSync = null;
        }
    }

    @Inject(method = "canEntityMount", at = @At("HEAD"), cancellable = true)
    private void hyrm$checkPassengerOwner(Entity passenger, CallbackInfoReturnable<Boolean> callback) {
        if (!NativeSiegeService.boardingAllowed((Entity) (Object) this, passenger))
            callback.setReturnValue(false);
    }

    @Inject(method = "assignSeat", at = @At("HEAD"), cancellable = true)
    private void hyrm$checkSeatOwner(Entity passenger, CallbackInfoReturnable<Optional<MultiSeatVehicle.Seat>> callback) {
        // On refusal an empty seat is returned, which matches the method's Optional result, so no
        // seat is assigned.
        if (!NativeSiegeService.boardingAllowed((Entity) (Object) this, passenger))
            callback.setReturnValue(Optional.empty());
    }
}
