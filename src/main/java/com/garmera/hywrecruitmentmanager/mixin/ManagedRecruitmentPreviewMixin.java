/*
 * Takes over the preview-entity refresh on both recruitment screens whenever
 * TemplatePreview.selected reports a template for the screen. With no template, the upstream
 * refresh runs unchanged. The preview becomes the rider of the pair that TemplatePreview.create
 * builds, or null when no pair is returned or a RuntimeException is thrown.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.client.TemplatePreview;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.client.screen.RecruitmentCartScreen;
import ydmsama.hundred_years_war.client.screen.RecruitmentScreen;

@Mixin(value = {RecruitmentCartScreen.class, RecruitmentScreen.class}, remap = false)
public abstract class ManagedRecruitmentPreviewMixin {
	@Shadow(remap = false)
	private LivingEntity previewEntity;

	@Inject(method = "refreshPreviewEntity", at = @At("HEAD"), cancellable = true)
	private void hyrm$preview(CallbackInfo callback) {
		UnitTemplate template = TemplatePreview.selected(this);
		if (template != null) {
			try {
				TemplatePreview.Pair pair = TemplatePreview.create(template);
				previewEntity = pair == null ? null : pair.rider();
			} catch (RuntimeException unavailable) {
				previewEntity = null;
			}
			// Every template path cancels, failures included, so the upstream refresh cannot
			// overwrite the preview set here.
			callback.cancel();
		}
	}
}
