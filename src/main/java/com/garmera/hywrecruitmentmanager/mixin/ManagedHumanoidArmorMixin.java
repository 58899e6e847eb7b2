/*
 * Gives humanoid renderers built without armour a spare pair of armour layers, and puts them into
 * the renderer's armour fields only for render calls whose entity has equipment turned on by its
 * template. The constructor hook builds the spare layers once. The render head hook installs them
 * and records this in a per-renderer flag. The render return hook sets the fields back to null and
 * clears the flag. So the head and return hooks must run as a pair on the same renderer, and
 * between renders the fields hold exactly what the constructor left.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.client.models.HywHumanoidModel;
import ydmsama.hundred_years_war.client.renderer.HywHumanoidRenderer;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Renderers of {@link HywHumanoidRenderer} built without armour get their own
 * regular and slim armour layers, which are switched in for a single render
 * call when the entity's template enables equipment.
 */
@Mixin(value = HywHumanoidRenderer.class, remap = false)
public abstract class ManagedHumanoidArmorMixin {
    @Shadow @Final @Mutable private HumanoidArmorLayer regularArmorLayer;
    @Shadow @Final @Mutable private HumanoidArmorLayer slimArmorLayer;

    /**
     * Built only when the constructor's armor argument is false; for other renderers these stay
     * null and are never installed.
     */
    @Unique private HumanoidArmorLayer hyrm$regular;
    @Unique private HumanoidArmorLayer hyrm$slim;
    /**
     * True only between the head and the return of a render call that swapped the spare layers in.
     */
    @Unique private boolean hyrm$temporary;

    @Inject(method = "<init>(Lnet/minecraft/client/renderer/entity/EntityRendererProvider$Context;Lydmsama/hundred_years_war/client/models/HywHumanoidModel;Lydmsama/hundred_years_war/client/models/HywHumanoidModel;FZ)V",
            at = @At("RETURN"))
    private void hyrm$armorModels(EntityRendererProvider.Context context,
                                  HywHumanoidModel normal,
                                  HywHumanoidModel slim,
                                  float shadow,
                                  boolean armor,
                                  CallbackInfo ci) {
        // Renderers built with armour keep their own layers and need no spares.
        if (armor) return;
        // Each layer has this renderer as its parent and pairs two armour models baked from the
        // listed model layers with a further value taken from the context.
        hyrm$regular = new HumanoidArmorLayer(
                (RenderLayerParent) (Object) this,
                new HumanoidArmorModel(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidArmorModel(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_());
        hyrm$slim = new HumanoidArmorLayer(
                (RenderLayerParent) (Object) this,
                new HumanoidArmorModel(context.m_174023_(ModelLayers.f_171167_)),
                new HumanoidArmorModel(context.m_174023_(ModelLayers.f_171168_)),
                context.m_266367_());
    }

    @Inject(method = "render(Lydmsama/hundred_years_war/main/entity/entities/BaseCombatEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"))
    private void hyrm$enableArmor(BaseCombatEntity entity,
                                  float yaw,
                                  float partial,
                                  PoseStack pose,
                                  MultiBufferSource buffers,
                                  int light,
                                  CallbackInfo ci) {
        // Both tests must pass. A renderer built with armour has a non-null regularArmorLayer, so
        // the flag stays false and nothing is swapped.
        hyrm$temporary = regularArmorLayer == null
                && NativeTemplateSettings.equipment(entity);
        if (hyrm$temporary) {
            regularArmorLayer = hyrm$regular;
            slimArmorLayer = hyrm$slim;
        }
    }

    @Inject(method = "render(Lydmsama/hundred_years_war/main/entity/entities/BaseCombatEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"))
    private void hyrm$restoreArmor(BaseCombatEntity entity,
                                   float yaw,
                                   float partial,
                                   PoseStack pose,
                                   MultiBufferSource buffers,
                                   int light,
                                   CallbackInfo ci) {
        // Without this check, a renderer that owns armour layers would have them nulled after
        // every render.
        if (!hyrm$temporary) return;
        // Putting null back means the next entity whose template disables equipment renders
        // without armour.
        regularArmorLayer = null;
        slimArmorLayer = null;
        hyrm$temporary = false;
    }
}
