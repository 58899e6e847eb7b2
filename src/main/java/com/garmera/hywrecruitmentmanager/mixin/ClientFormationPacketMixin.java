/*
 * Diverts formation facing and spacing sends to ClientFormation while it has a generic selection,
 * and cancels the original send so no packet goes out. Facing has two overloads, one taking a
 * target point and one taking a yaw. Both forward the queued flag unchanged.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.formation.client.ClientFormation;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.client.network.ClientPacketHandler;

@Mixin(value = ClientPacketHandler.class, remap = false)
public abstract class ClientFormationPacketMixin
{
    @Inject(
            method = "sendFormationFacingUpdatePacket(Lnet/minecraft/world/phys/Vec3;Z)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void hyrm$faceTarget(Vec3 target, boolean queued, CallbackInfo callback)
    {
        if (ClientFormation.hasGenericSelection()) {
            ClientFormation.face(target, queued);
            callback.cancel();
        }
    }

    @Inject(method = "sendFormationFacingUpdatePacket(FZ)V", at = @At("HEAD"), cancellable = true)
    private static void hyrm$faceYaw(float yaw, boolean queued, CallbackInfo callback)
    {
        if (ClientFormation.hasGenericSelection()) {
            ClientFormation.face(yaw, queued);
            callback.cancel();
        }
    }

    /**
     * The grid count is passed to spacingChanged exactly as the caller gave it.
     */
    @Inject(method = "sendFormationSpacingUpdate(I)V", at = @At("HEAD"), cancellable = true)
    private static void hyrm$spacing(int grids, CallbackInfo callback)
    {
        if (ClientFormation.hasGenericSelection()) {
            ClientFormation.spacingChanged(grids);
            callback.cancel();
        }
    }
}
