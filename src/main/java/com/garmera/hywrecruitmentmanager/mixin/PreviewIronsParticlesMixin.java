/*
 * Taps the spell library's packet distributor at the head of sendToPlayersTrackingEntity, handing
 * each entity and packet to MagePreviewService.spellParticles before delivery. The send itself is
 * not altered or cancelled.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Iron's sends cast/spell particles through this packet distributor. */
@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.setup.PacketDistributor", remap = false)
public abstract class PreviewIronsParticlesMixin {
    @Inject(method = "sendToPlayersTrackingEntity", at = @At("HEAD"), require = 0)
    private static void hyrm$privateParticles(Entity entity, Object packet, CallbackInfo ci) {
        // The packet is forwarded as an untyped Object; this hook neither inspects nor filters it.
        MagePreviewService.spellParticles(entity, packet);
    }
}
