/*
 * For mobs whose riders are under native control according to PlayerMountControl, hides the riders
 * from getFirstPassenger, getPassengers and isVehicle, and tells PlayerMountControl once the
 * shadowed list f_19823_ is empty after a removal. On mounts that MountService reports as
 * multi-seat, a HEAD hook on addPassenger saves the current list and a RETURN hook rebuilds the
 * list so that earlier occupants keep their order and the newcomer goes last. hyrm$previousSeats
 * carries that saved list from one hook to the other.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.google.common.collect.ImmutableList;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.PlayerMountControl;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides or narrows the passenger list of natively controlled mounts and keeps the existing driver
 * at the front when a further passenger boards a multi-seat mount.
 */
@Mixin(Entity.class)
public abstract class ManagedNativePassengerControlMixin {
    @Shadow private ImmutableList<Entity> f_19823_;
    /**
     * Set only during one addPassenger call and null otherwise. The list is immutable, so holding
     * the reference keeps the pre-add order whatever addPassenger stores afterwards.
     */
    @Unique private ImmutableList<Entity> hyrm$previousSeats;

    @Inject(method = "getFirstPassenger", at = @At("HEAD"), cancellable = true)
    private void hyrm$nativeAutonomous(CallbackInfoReturnable<Entity> ci) {
        // An empty list skips the controller query, so riderless mobs always run the original
        // method.
        if (f_19823_.isEmpty()) return;
        if ((Object) this instanceof Mob mob && PlayerMountControl.nativeControllerQuery(mob)) {
            // Returning null makes the mob look riderless to callers while its riders stay
            // attached.
            ci.setReturnValue(null);
        }
    }

    @Inject(method = "getPassengers", at = @At("HEAD"), cancellable = true)
    private void hyrm$nativeAutonomousEnumeration(CallbackInfoReturnable<List<Entity>> ci) {
        if (f_19823_.isEmpty()) return;
        if ((Object) this instanceof Mob mob) {
            // Any mode other than 1 or 2 falls through to the original method.
            int mode = PlayerMountControl.nativeControllerMode(mob);
            // 1: report no passengers, 2: report only the first seat
            if (mode == 1) ci.setReturnValue(ImmutableList.of());
            else if (mode == 2) {
                // For example, seats [driver, gunner] in mode 2 are reported as [driver].
                ci.setReturnValue(ImmutableList.of(f_19823_.get(0)));
            }
        }
    }

    @Inject(method = "isVehicle", at = @At("HEAD"), cancellable = true)
    private void hyrm$nativeAutonomousVehicleGuard(CallbackInfoReturnable<Boolean> ci) {
        if (f_19823_.isEmpty()) return;
        if ((Object) this instanceof Mob mob && PlayerMountControl.nativeControllerQuery(mob)) {
            ci.setReturnValue(false);
        }
    }

    @Inject(method = "removePassenger", at = @At("RETURN"))
    private void hyrm$expireEmptyControlLease(Entity passenger, CallbackInfo ci) {
        // Runs at RETURN, so the list already reflects the removal. Removing one of two riders
        // does nothing, and removing the last one ends the lease.
        if (f_19823_.isEmpty() && (Object) this instanceof Mob mob) PlayerMountControl.emptyVehicle(mob);
    }

    /** Remembers the seat order of a multi-seat mount before a passenger is added. */
    @Inject(method = "addPassenger", at = @At("HEAD"))
    private void hyrm$rememberDriver(Entity passenger, CallbackInfo ci) {
        // Storing null for mounts that are not multi-seat keeps the RETURN hook from reordering
        // them.
        hyrm$previousSeats = MountService.multipleSeats((Entity) (Object) this) ? f_19823_ : null;
    }

    /** Restores the remembered order and appends the new passenger behind the existing ones. */
    @Inject(method = "addPassenger", at = @At("RETURN"))
    private void hyrm$retainDriver(Entity passenger, CallbackInfo ci) {
        ImmutableList<Entity> previous = hyrm$previousSeats;
        // Cleared before the checks, so an add that did not seat anyone leaves no saved list
        // behind for the next call.
        hyrm$previousSeats = null;
        if (previous == null || !f_19823_.contains(passenger)) return;
        ImmutableList.Builder<Entity> reordered = ImmutableList.builder();
        // For example, previous [A, B] plus C, in whatever order the original produced, is rebuilt
        // as [A, B, C]. Skipping the passenger here stops it from appearing twice, and occupants
        // that have since left are dropped.
        for (Entity member : previous) if (member != passenger && f_19823_.contains(member)) reordered.add(member);
        reordered.add(passenger);
        f_19823_ = reordered.build();
    }
}
