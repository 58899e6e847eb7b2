/*
 * Lets NativeRtsActions take freecam button clicks first. When it reports the click as handled,
 * handleClick returns true and the original handling is skipped.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.selection.client.NativeRtsActions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.client.freecam.ui.UIButtonOverlay;

@Mixin(value = UIButtonOverlay.class, remap = false)
public abstract class ClientRtsButtonMixin {
    @Inject(method = "handleClick", at = @At("HEAD"), cancellable = true)
    private static void hyrm$click(double x, double y, CallbackInfoReturnable<Boolean> result) {
        // The click coordinates are not forwarded, and NativeRtsActions.mouse always gets the
        // fixed arguments 0 and 1.
        if (NativeRtsActions.mouse(0, 1)) result.setReturnValue(true);
    }
}
