/*
 * Takes over three formation actions of the command wheel handler while ClientFormation has a
 * generic selection. Each one first sends a formation pair through the handler's
 * applyServerFormation, then makes the matching local ClientFormation change and returns its own
 * value in place of the original method.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.formation.client.ClientFormation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;

@Mixin(value = CommandWheelHandler.class, remap = false)
public abstract class ClientFormationWheelMixin {
    @Inject(method = "selectFormation(Ljava/lang/String;)Z", at = @At("HEAD"), cancellable = true)
    private void hyrm$preset(final String formation, final CallbackInfoReturnable<Boolean> cir) {
        if (!ClientFormation.hasGenericSelection()) return;
        ((CommandWheelHandler) (Object) this).applyServerFormation(formation, formation);
        // The success the wheel reports comes from selectPreset, not from the server call made
        // just before it.
        cir.setReturnValue(ClientFormation.selectPreset(formation));
    }

    @Inject(method = "dissolveSelectedFormations()Z", at = @At("HEAD"), cancellable = true)
    private void hyrm$dissolve(final CallbackInfoReturnable<Boolean> cir) {
        if (!ClientFormation.hasGenericSelection()) return;
        ((CommandWheelHandler) (Object) this).applyServerFormation("none", "tight");
        cir.setReturnValue(ClientFormation.release());
    }

    @Inject(method = "toggleFormationShortcut()Ljava/lang/String;", at = @At("HEAD"), cancellable = true)
    private void hyrm$toggle(final CallbackInfoReturnable<String> cir) {
        if (!ClientFormation.hasGenericSelection()) return;
        ((CommandWheelHandler) (Object) this).applyServerFormation("none", "tight");
        ClientFormation.release();
        // release() is still called for its effect, but the result is ignored and "none" is
        // returned, so with a generic selection the shortcut only dissolves.
        cir.setReturnValue("none");
    }
}
