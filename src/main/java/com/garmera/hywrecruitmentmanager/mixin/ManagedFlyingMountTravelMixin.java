/*
 * Cancels travel at its head for any mob that one of three steering handlers takes over, so the
 * vanilla movement for that tick is skipped.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.FlyingMountControl;
import com.garmera.hywrecruitmentmanager.movement.navigation.CustomCommandSteering;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;

import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets flying mount control and commanded flight replace vanilla travel.
 */
@Mixin({LivingEntity.class, FlyingMob.class})
public abstract class ManagedFlyingMountTravelMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void hyrm$flightControls(final Vec3 input, final CallbackInfo ci) {
        // The checks short-circuit in order: flying mount control first, then commanded flight,
        // then custom steering. A later handler runs only when the earlier ones return false.
        // Living entities that are not mobs, such as players, always use vanilla travel.
        if ((Object) this instanceof Mob mob && (FlyingMountControl.travel(mob)
                || NavigationController.travelCommandedFlight(mob)
                || CustomCommandSteering.travel(mob))) ci.cancel();
    }
}
