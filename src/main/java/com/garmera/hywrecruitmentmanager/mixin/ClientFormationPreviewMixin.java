/*
 * While ClientFormation is dragging, it draws its own preview with the given pose stack and
 * camera, and FormationPreviewRenderer's render is cancelled. When no drag is active, the original
 * preview renders as usual.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.formation.client.ClientFormation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.client.renderer.FormationPreviewRenderer;

@Mixin(value = FormationPreviewRenderer.class, remap = false)
public abstract class ClientFormationPreviewMixin
{
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private static void hyrm$surfacePreview(PoseStack pose, Camera camera, CallbackInfo callback)
    {
        if (ClientFormation.isDragging()) {
            ClientFormation.renderPreview(pose, camera);
            callback.cancel();
        }
    }
}
