/*
 * Hooks two HYW client packet senders so that mount and transport handling can act on them.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.client.ClientMount;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientTransport;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.client.network.ClientPacketHandler;

@Mixin(value = ClientPacketHandler.class, remap = false)
public abstract class ClientMountPacketMixin {

    @Inject(method = "sendUnloadPassengersPacket", at = @At("HEAD"))
    private static void hyrm$transport(Vec3 point, CallbackInfo ci) {
        // Passes the same point to ClientTransport.unload at the head of the method. Nothing is
        // cancelled, so HYW's unload packet is still sent afterwards.
        ClientTransport.unload(point);
    }

    @Inject(method = "sendDismountSelectedPacket()V", at = @At("HEAD"), cancellable = true)
    private static void hyrm$dismount(CallbackInfo ci) {
        // With a managed selection, ClientMount.dismount replaces the original dismount packet.
        // Otherwise HYW sends its packet as usual.
        if (ClientMount.hasManagedSelection()) {
            ClientMount.dismount();
            ci.cancel();
        }
    }
}
