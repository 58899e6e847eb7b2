/*
 * Passes the entity and target coordinates to ManagedRandomTeleport.reject at the start of
 * LivingEntity.randomTeleport. A rejection returns false and skips the vanilla teleport; otherwise
 * the native method runs unchanged.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.ManagedRandomTeleport;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets ManagedRandomTeleport veto vanilla random teleports. */
@Mixin(LivingEntity.class)
public abstract class ManagedRandomTeleportMixin {
    @Inject(method = "randomTeleport", at = @At("HEAD"), cancellable = true)
    private void hyrm$rejectNativeRandomTeleport(double x, double y, double z, boolean particles,
                                                 CallbackInfoReturnable<Boolean> cir) {
        if (ManagedRandomTeleport.reject((LivingEntity) (Object) this, x, y, z)) {
            cir.setReturnValue(false);
        }
    }
}
