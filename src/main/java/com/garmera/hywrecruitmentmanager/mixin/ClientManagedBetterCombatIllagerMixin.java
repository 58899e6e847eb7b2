/*
 * Lets BetterCombatHumanoidAnimations take over the buffer render of illager models.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.client.BetterCombatHumanoidAnimations;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.IllagerModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HierarchicalModel.class)
public abstract class ClientManagedBetterCombatIllagerMixin {
    @Inject(method = "renderToBuffer", at = @At("HEAD"), cancellable = true)
    private void hyrm$illagerUpperBody(final PoseStack poseStack, final VertexConsumer vertexConsumer, final int light, final int overlay, final float red, final float green, final float blue, final float alpha, final CallbackInfo cir) {
        // The mixin targets every HierarchicalModel, so this check limits it to IllagerModel
        // instances. Other models render normally.
        if (!((Object) this instanceof IllagerModel<?> model)) return;
        // A true result from renderIllager cancels the original draw. A false result lets the
        // original draw run.
        if (BetterCombatHumanoidAnimations.renderIllager(model, poseStack, vertexConsumer, light, overlay, red, green, blue, alpha)) cir.cancel();
    }
}
