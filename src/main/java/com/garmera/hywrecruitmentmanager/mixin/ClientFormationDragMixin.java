/*
 * Hands FormationDragHandler's static drag lifecycle to ClientFormation whenever it owns the drag.
 * Starting a drag is diverted when ClientFormation has a generic selection. From then on, while
 * ClientFormation reports a drag, preview slots, preview updates, finish and isDragging are
 * answered by it. Cancel is always forwarded to ClientFormation, and the original cancel also
 * runs.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.formation.client.ClientFormation;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.client.freecam.formation.FormationDragHandler;

@Mixin(value = FormationDragHandler.class, remap = false)
public abstract class ClientFormationDragMixin
{
    @Inject(method = "getPreviewSlots", at = @At("HEAD"), cancellable = true)
    private static void hyrm$nativeSlots(CallbackInfoReturnable<List<FormationDragHandler.PreviewSlot>> callback)
    {
        // While ClientFormation drags, its native preview replaces the handler's slot list.
        if (ClientFormation.isDragging()) {
            callback.setReturnValue(ClientFormation.nativePreview());
        }
    }

    @Inject(method = "begin()Z", at = @At("HEAD"), cancellable = true)
    private static void hyrm$begin(CallbackInfoReturnable<Boolean> callback)
    {
        if (ClientFormation.hasGenericSelection()) {
            // The result of beginDrag becomes begin's result. Whether the later hooks take over
            // depends on ClientFormation.isDragging afterwards.
            callback.setReturnValue(ClientFormation.beginDrag());
        }
    }

    @Inject(method = "finish()Z", at = @At("HEAD"), cancellable = true)
    private static void hyrm$finish(CallbackInfoReturnable<Boolean> callback)
    {
        if (ClientFormation.isDragging()) {
            callback.setReturnValue(ClientFormation.finishDrag());
        }
    }

    @Inject(method = "cancel()V", at = @At("HEAD"))
    private static void hyrm$cancel(CallbackInfo callback)
    {
        // This hook is not cancellable, so both the ClientFormation drag and the original drag are
        // cleared.
        ClientFormation.cancelDrag();
    }

    @Inject(method = "isDragging()Z", at = @At("HEAD"), cancellable = true)
    private static void hyrm$isDragging(CallbackInfoReturnable<Boolean> callback)
    {
        // The hook only forces true. When ClientFormation is not dragging, the original method
        // reports the handler's own drag state.
        if (ClientFormation.isDragging()) {
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "updatePreview()V", at = @At("HEAD"), cancellable = true)
    private static void hyrm$preview(CallbackInfo callback)
    {
        // updateDrag replaces the original preview update for the whole drag.
        if (ClientFormation.isDragging()) {
            ClientFormation.updateDrag();
            callback.cancel();
        }
    }
}
