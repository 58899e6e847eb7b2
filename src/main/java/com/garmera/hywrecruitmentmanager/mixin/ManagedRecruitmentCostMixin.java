/*
 * Intercepts three static lookups on the upstream recruitment material helper for ids starting
 * with hyw_recruitment_manager:cost/ and answers them at HEAD, so the upstream body never runs for
 * those ids. Any other id, and null, falls through to the upstream method. Normalisation hands the
 * id back untouched, and item lookup goes to ExactRecruitmentCost.resolve.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.recruitment.ExactRecruitmentCost;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.recruitment.RecruitmentMaterialHelper;

/**
 * Keeps the manager's exact recruitment cost ids unchanged and resolves them to items through
 * {@link ExactRecruitmentCost}.
 */
@Mixin(value = RecruitmentMaterialHelper.class, remap = false)
public abstract class ManagedRecruitmentCostMixin {
    @Inject(method = "normalizeCostId", at = @At("HEAD"), cancellable = true)
    private static void hyrm$exact(String id, CallbackInfoReturnable<String> callback) {
        if (id != null && id.startsWith("hyw_recruitment_manager:cost/")) {
            // Setting a return value cancels the upstream body, so callers get the id exactly as
            // given.
            callback.setReturnValue(id);
        }
    }

    @Inject(method = "resolveItem", at = @At("HEAD"), cancellable = true)
    private static void hyrm$item(String id, CallbackInfoReturnable<Item> callback) {
        if (id != null && id.startsWith("hyw_recruitment_manager:cost/")) {
            callback.setReturnValue(ExactRecruitmentCost.resolve(id));
        }
    }

    @Inject(method = "isSupportedRecruitmentMaterial", at = @At("HEAD"), cancellable = true)
    private static void hyrm$supported(String id, CallbackInfoReturnable<Boolean> callback) {
        if (id != null && id.startsWith("hyw_recruitment_manager:cost/")) {
            // Support follows resolution: an id that resolve maps to Items.f_41852_ is reported as
            // unsupported.
            callback.setReturnValue(ExactRecruitmentCost.resolve(id) != Items.f_41852_);
        }
    }
}
