/*
 * Substitutes a mob's custom skin texture from CustomSkinTextures into LivingEntityRenderer's
 * render-type choice. At the start of getRenderType, a Mob that StealthRenderHelper wants drawn
 * translucent and that has a custom texture gets a translucent type built from that texture, and
 * the original method is skipped. Otherwise the wrapped getTextureLocation call swaps in the
 * custom texture on the ordinary path. Both paths report the mob to CustomSkinTextures.rendered
 * whenever the custom texture is used.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.client.CustomSkinTextures;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.client.render.StealthRenderHelper;

@Mixin(value = LivingEntityRenderer.class, priority = 500)
public abstract class ClientCustomSkinFadeMixin
{
    @Inject(method = "getRenderType", at = @At("HEAD"), cancellable = true)
    private void hyrm$fadeSkin(
            LivingEntity entity,
            boolean visible,
            boolean translucent,
            boolean glowing,
            CallbackInfoReturnable<RenderType> callback
    )
    {
        // Non-Mob entities, and mobs that are not drawn translucent, continue into the original
        // method, where the texture wrap below still applies.
        if (!(entity instanceof Mob mob) || !StealthRenderHelper.shouldRenderTranslucent(entity)) {
            return;
        }
        ResourceLocation texture = CustomSkinTextures.texture(mob);
        // Without a custom texture, the original translucent handling runs with the default
        // texture.
        if (texture == null) {
            return;
        }
        CustomSkinTextures.rendered(mob);
        callback.setReturnValue(StealthRenderHelper.translucentEntityRenderType(texture));
    }

    /** On the normal path too, a unit with a custom skin is drawn with its custom texture. */
    @WrapOperation(method = "getRenderType", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;getTextureLocation(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/resources/ResourceLocation;"))
    private ResourceLocation hyrm$customSkin(LivingEntityRenderer<?, ?> renderer, Entity entity,
            Operation<ResourceLocation> original)
    {
        // Non-Mob entities, and mobs whose custom texture is null, get the renderer's own texture.
        ResourceLocation texture = entity instanceof Mob mob ? CustomSkinTextures.texture(mob) : null;
        if (texture == null) {
            return original.call(renderer, entity);
        }
        CustomSkinTextures.rendered((Mob) entity);
        return texture;
    }
}
