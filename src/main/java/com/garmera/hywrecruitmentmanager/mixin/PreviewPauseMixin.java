/*
 * Wraps ServerLevel's per-entity tick in two layers. Head injections skip the whole tick of any
 * entity that MagePreviewService reports as paused. Call wrappers run the entity's tick or
 * rideTick inside ManagedSpawnContext.tick. Because the pause check cancels at the head, a paused
 * entity never reaches the wrapped call, so no tick frame opens for it.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class PreviewPauseMixin {
    @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true)
    private void hyrm$pause(Entity entity, CallbackInfo ci) {
        if (MagePreviewService.paused(entity)) ci.cancel();
    }

    @Inject(method = "tickPassenger", at = @At("HEAD"), cancellable = true)
    private void hyrm$pausePassenger(Entity vehicle, Entity entity, CallbackInfo ci) {
        // Only the passenger is checked, so a paused rider is skipped while an unpaused vehicle
        // still ticks.
        if (MagePreviewService.paused(entity)) ci.cancel();
    }

    /** The entity's own tick runs in its tick frame, so the spawn, griefing and sound rules see who is ticking. */
    @WrapOperation(method = "tickNonPassenger",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;tick()V"))
    private void hyrm$tickFrame(Entity entity, Operation<Void> original) {
        ManagedSpawnContext.tick(entity, () -> original.call(entity));
    }

    @WrapOperation(method = "tickPassenger",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;rideTick()V"))
    private void hyrm$rideTickFrame(Entity entity, Operation<Void> original) {
        // rideTick gets the same frame as tick, so riding entities are covered as well as free
        // ones.
        ManagedSpawnContext.tick(entity, () -> original.call(entity));
    }
}
