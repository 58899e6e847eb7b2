/*
 * Routes squad packets through ClientSquads. Selecting a squad is always handled by
 * ClientSquads.request with false, and the original send is cancelled. Creating a squad is taken
 * over, with true, only when ClientMount.hasManagedSelection() reports a managed selection;
 * otherwise the original create packet is sent.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.client.ClientMount;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSquads;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.client.network.ClientPacketHandler;

@Mixin(value = ClientPacketHandler.class, remap = false)
public abstract class ClientSquadPacketMixin {
    @Inject(method = "sendSquadCreatePacket", at = @At("HEAD"), cancellable = true)
    private static void hyrm$create(int number, CallbackInfo callback) {
        if (ClientMount.hasManagedSelection()) {
            ClientSquads.request(number, true);
            callback.cancel();
        }
    }

    @Inject(method = "sendSelectSquadPacket", at = @At("HEAD"), cancellable = true)
    private static void hyrm$select(int number, CallbackInfo callback) {
        // Unconditional, so the original select packet is never sent from this method.
        ClientSquads.request(number, false);
        callback.cancel();
    }
}
