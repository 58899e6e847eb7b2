/*
 * Intercepts a dragon owner-teleport attempt, with the class named only as a string so the hook is
 * optional. For any mob that ManagedOwnerFollow.suppress accepts, the attempt is forced to report
 * false. Every other call falls through to the original attempt.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.ManagedOwnerFollow;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
        targets = "com.leon.saintsdragons.server.ai.dragonbrain.DragonOwnerTeleport",
        remap = false)
public abstract class SaintsOwnerTeleportMixin {
    @SuppressWarnings("unused")
    @Inject(method = "attempt", at = @At("HEAD"), cancellable = true, require = 0)
    private static void hyrm$ownerTeleport(
            @Coerce Object dragon,
            LivingEntity owner,
            CallbackInfoReturnable<Boolean> callback) {
        // @Coerce lets the dragon arrive as Object; a non-Mob value skips the check and the
        // original method runs unchanged.
        if (dragon instanceof Mob mob && ManagedOwnerFollow.suppress(mob)) {
            // Setting a return value cancels the method at its head, so none of the original
            // attempt's code runs.
            callback.setReturnValue(false);
        }
    }
}
