/*
 * Lets NativeRtsActions draw the freecam action list. When its render call returns true, the
 * original renderActionList is cancelled, so the native list is not also drawn.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.selection.client.NativeRtsActions;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.client.freecam.ui.ActionDisplayHandler;

@Mixin(value = ActionDisplayHandler.class, remap = false)
public abstract class ClientRtsActionsMixin {
    @Inject(method = "renderActionList", at = @At("HEAD"), cancellable = true)
    private void hyrm$actions(GuiGraphics graphics, CallbackInfo callback) {
        if (NativeRtsActions.render(graphics)) callback.cancel();
    }
}
