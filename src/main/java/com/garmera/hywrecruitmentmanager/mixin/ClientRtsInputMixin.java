/*
 * Forwards key events that HywInputRouter has already routed to NativeRtsActions, once
 * routeOwnedEvent has returned.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.selection.client.NativeRtsActions;
import com.mojang.blaze3d.platform.InputConstants;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.client.freecam.config.keys.HywInputRouter;

@Mixin(value = HywInputRouter.class, remap = false)
public abstract class ClientRtsInputMixin {
    @Inject(method = "routeOwnedEvent", at = @At("RETURN"))
    private static void hyrm$key(InputConstants.Key key, int action, int modifiers,
            boolean activate, CallbackInfo callback) {
        // Only activating events are forwarded. The modifiers are ignored, and the original
        // routing always runs first.
        if (activate) NativeRtsActions.routedKey(key, action);
    }
}
