/*
 * Sends the command wheel's facing check and its combined-formation create and dissolve actions to
 * ClientFormation whenever ClientFormation.hasGenericSelection() is true. Otherwise every hook
 * returns early and the wheel's own code runs unchanged.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.formation.client.ClientFormation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import ydmsama.hundred_years_war.client.freecam.ui.wheel.CommandWheelTree;

@Mixin(value = CommandWheelTree.class, remap = false)
public abstract class ClientFormationTreeMixin {
    /**
     * This can only force true. With no generic selection the original method decides, so it never
     * turns facing support off.
     */
    @Inject(method = "hasFacingSupport()Z", at = @At("HEAD"), cancellable = true)
    private void hyrm$genericFacing(final CallbackInfoReturnable<Boolean> cir) {
        if (ClientFormation.hasGenericSelection()) cir.setReturnValue(true);
    }

    @Inject(method = "executeCombinedFormationCreate()V", at = @At("HEAD"), cancellable = true)
    private void hyrm$combine(final CallbackInfo cir) {
        if (!ClientFormation.hasGenericSelection()) return;
        // The wheel is closed before the local combine runs. Cancelling afterward keeps the
        // wheel's own create logic from running as well.
        CommandWheelHandler.getInstance().closeCommandWheel();
        ClientFormation.combine();
        cir.cancel();
    }

    @Inject(method = "executeCombinedFormationDissolve()V", at = @At("HEAD"), cancellable = true)
    private void hyrm$dissolveCombined(final CallbackInfo cir) {
        if (!ClientFormation.hasGenericSelection()) return;
        CommandWheelHandler.getInstance().closeCommandWheel();
        ClientFormation.dissolveCombined();
        cir.cancel();
    }
}
