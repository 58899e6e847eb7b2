/*
 * Skips the camel armor layer for camels that NativeTemplateSettings manages and whose behavior
 * has hideArmor set.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.animal.camel.Camel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.client.renderer.layers.CamelArmorLayer;

@Mixin(value = CamelArmorLayer.class, remap = false)
public abstract class ClientManagedCamelArmorVisibilityMixin {
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/animal/camel/Camel;FFFFFF)V", at = @At("HEAD"), cancellable = true)
    private void hyrm$hide(final PoseStack poseStack, final MultiBufferSource buffer, final int packedLight, final Camel camel, final float limbSwing, final float limbSwingAmount, final float partialTick, final float ageInTicks, final float netHeadYaw, final float headPitch, final CallbackInfo cir) {
        // managed is checked first, so behavior is only read for managed camels. Cancelling at
        // HEAD skips the whole layer render, while unmanaged camels fall through to the original.
        if (NativeTemplateSettings.managed(camel) && NativeTemplateSettings.behavior(camel).hideArmor()) cir.cancel();
    }
}
