/*
 * Lets TemplatePreview.drawManaged handle each entity preview drawn by the upstream UI helper
 * first, passing all the arguments through. A true result means it drew the preview itself, and
 * the upstream drawing is cancelled. A false result leaves the upstream drawing untouched.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.client.TemplatePreview;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "ydmsama.hundred_years_war.client.screen.EntityControlUiHelper", remap = false)
public abstract class ManagedRecruitmentPreviewRenderMixin {
	@Inject(method = "renderEntityPreview", at = @At("HEAD"), cancellable = true)
	private static void hyrm$draw(GuiGraphics graphics, LivingEntity entity, int x, int y, int mouseX, int mouseY, CallbackInfo callback) {
		if (TemplatePreview.drawManaged(graphics, entity, x, y, mouseX, mouseY)) callback.cancel();
	}
}
