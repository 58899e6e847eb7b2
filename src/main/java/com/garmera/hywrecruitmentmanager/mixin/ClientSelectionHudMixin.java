/*
 * Lets NativeSelectionHud draw the freecam selection HUD. When its render returns true, the
 * original SelectionHUD render is cancelled, so one HUD is drawn per frame.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.selection.client.NativeSelectionHud;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.client.freecam.ui.SelectionHUD;

@Mixin(value = SelectionHUD.class, remap = false)
public abstract class ClientSelectionHudMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private static void hyrm$hud(GuiGraphics graphics, CallbackInfo callback) {
        if (NativeSelectionHud.render(graphics)) callback.cancel();
    }
}
