/*
 * Draws mobs at their managed scale. The head hook stores the render call's entity in a field, and
 * the later hook reads that field to swap the pose stack handed to the entity renderer for a
 * scaled copy, so both hooks must run in that order within one render call.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Applies the managed scale to rendered mob models. */
@Mixin(EntityRenderDispatcher.class)
public abstract class ManagedScaleRendererMixin {
    @Unique
    private Entity hyrm$scaleEntity;

    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Entity hyrm$captureScaleEntity(Entity entity) {
        hyrm$scaleEntity = entity;
        return entity;
    }

    @ModifyArg(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"))
    private PoseStack hyrm$scale(PoseStack original) {
        if (!(hyrm$scaleEntity instanceof Mob)) return original;
        float scale = (float) ScaleRuntime.get(hyrm$scaleEntity);
        // A scale of exactly 1 passes the original stack through unchanged, so unscaled mobs cost
        // no copy.
        if (scale == 1.0F) return original;
        // Scale a copy so the caller's pose stack stays untouched.
        PoseStack isolated = new PoseStack();
        // Both the pose and the normal matrices are copied before scaling, so the copy starts from
        // the caller's current transform.
        isolated.m_85850_().m_252922_().set(original.m_85850_().m_252922_());
        isolated.m_85850_().m_252943_().set(original.m_85850_().m_252943_());
        isolated.m_85841_(scale, scale, scale);
        return isolated;
    }
}
