/*
 * Keeps BetterCombat poses on armor drawn for Mobs. At the start of each armor piece it snapshots
 * the layer's model, then animates it after the layer copies properties into it. It does the same
 * for any distinct custom model returned by getArmorModelHook, and it restores both snapshots when
 * the piece finishes. The two snapshot fields carry state between these hooks within one
 * renderArmorPiece call.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.client.BetterCombatHumanoidAnimations;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HumanoidArmorLayer.class, priority = 900)
public abstract class ClientManagedBetterCombatArmorMixin {
    @Shadow(remap = false) protected abstract Model getArmorModelHook(LivingEntity entity, ItemStack item, EquipmentSlot slot, HumanoidModel<?> model);
    /**
     * Snapshot of the default armor model taken at the head of the current piece. Null means no
     * animation applies, which also blocks the custom-model path.
     */
    @Unique private BetterCombatHumanoidAnimations.Snapshot hyrm$armorPose;
    /**
     * Snapshot of a distinct custom armor model. It is restored before hyrm$armorPose so the
     * custom model is undone first.
     */
    @Unique private BetterCombatHumanoidAnimations.Snapshot hyrm$customArmorPose;

    @Inject(method = "renderArmorPiece", at = @At("HEAD"))
    private void hyrm$saveArmor(final PoseStack poseStack, final MultiBufferSource buffer, final LivingEntity entity, final EquipmentSlot slot, final int packedLight, final HumanoidModel<?> model, final CallbackInfo cir) {
        // Restoring first clears any snapshot left by a call that never reached the RETURN hook,
        // so stale poses don't leak into this piece.
        hyrm$restoreArmor();
        if (entity instanceof Mob mob) hyrm$armorPose = BetterCombatHumanoidAnimations.armorSnapshot(model, mob);
    }

    @Inject(method = "renderArmorPiece", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/HumanoidModel;copyPropertiesTo(Lnet/minecraft/client/model/HumanoidModel;)V", shift = At.Shift.AFTER))
    private void hyrm$animateArmor(final PoseStack poseStack, final MultiBufferSource buffer, final LivingEntity entity, final EquipmentSlot slot, final int packedLight, final HumanoidModel<?> model, final CallbackInfo cir) {
        // The animation is applied after copyPropertiesTo so that copy does not overwrite it.
        if (entity instanceof Mob mob && hyrm$armorPose != null) BetterCombatHumanoidAnimations.applyArmor(model, mob, hyrm$armorPose);
    }

    @Redirect(method = "renderArmorPiece", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/layers/HumanoidArmorLayer;getArmorModelHook(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/client/model/HumanoidModel;)Lnet/minecraft/client/model/Model;", remap = false))
    private Model hyrm$actualArmorModel(final HumanoidArmorLayer<?, ?, ?> layer, final LivingEntity entity, final ItemStack item, final EquipmentSlot slot, final HumanoidModel<?> defaultModel) {
        Model actual = getArmorModelHook(entity, item, slot, defaultModel);
        // Only a different HumanoidModel takes this path. If the hook returns the default model,
        // that model was already animated at the copy point.
        if (hyrm$armorPose != null && actual != defaultModel && actual instanceof HumanoidModel model && entity instanceof Mob mob) {
            hyrm$customArmorPose = BetterCombatHumanoidAnimations.armorSnapshot(model, mob);
            if (hyrm$customArmorPose != null) {
                // Calls m_102872_ from the default model into the custom one before the custom
                // model's own animation is applied.
                defaultModel.m_102872_(model);
                BetterCombatHumanoidAnimations.applyArmor(model, mob, hyrm$customArmorPose);
            }
        }
        // The custom model is returned either way, so rendering goes on even when no snapshot was
        // taken.
        return actual;
    }

    @Inject(method = "renderArmorPiece", at = @At("RETURN"))
    private void hyrm$clearArmor(final PoseStack poseStack, final MultiBufferSource buffer, final LivingEntity entity, final EquipmentSlot slot, final int packedLight, final HumanoidModel<?> model, final CallbackInfo cir) {
        hyrm$restoreArmor();
    }

    @Unique private void hyrm$restoreArmor() {
        if (hyrm$customArmorPose != null) { hyrm$customArmorPose.restore(); hyrm$customArmorPose = null; }
        if (hyrm$armorPose != null) { hyrm$armorPose.restore(); hyrm$armorPose = null; }
    }
}
