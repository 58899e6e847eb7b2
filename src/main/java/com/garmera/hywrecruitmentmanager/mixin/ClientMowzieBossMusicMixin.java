/*
 * Routes boss-music requests in the Mowzie's Mobs music player through ManagedBossMusic. A head
 * hook can cancel a request, and a return hook reports each request that is not cancelled.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.client.ManagedBossMusic;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels Mowzie boss-music requests for blocked bosses and tracks the
 * requests that go through.
 */
@Pseudo
@Mixin(targets = "com.bobmowzie.mowziesmobs.client.sound.BossMusicPlayer", remap = false)
public abstract class ClientMowzieBossMusicMixin {
    @Inject(method = "requestBossMusic", at = @At("HEAD"), cancellable = true, remap = false)
    private static void hyrm$music(@Coerce Entity boss, CallbackInfo cir) {
        if (ManagedBossMusic.blocked(boss)) cir.cancel();
    }

    /**
     * Does not run for cancelled requests, because cancelling at the head returns before the
     * original return instructions are reached.
     */
    @Inject(method = "requestBossMusic", at = @At("RETURN"), remap = false)
    private static void hyrm$track(@Coerce Entity boss, CallbackInfo cir) {
        ManagedBossMusic.trackMowzie(boss);
    }
}
