/*
 * Feeds mouse input to ClientStaffInput. held() is called at the start of each turnPlayer call. A
 * button event is cancelled, so the game never handles it, whenever ClientStaffInput.press returns
 * true. Priority 900 is below Mixin's default of 1000.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.selection.client.ClientStaffInput;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MouseHandler.class, priority = 900)
public abstract class ClientStaffMouseMixin {
    @Inject(method = "turnPlayer", at = @At("HEAD"))
    private void hyrm$heldStaff(CallbackInfo callback) {
        ClientStaffInput.held();
    }

    @Inject(method = "onPress", at = @At("HEAD"), cancellable = true)
    private void hyrm$staff(long window, int button, int action, int modifier,
            CallbackInfo callback) {
        if (ClientStaffInput.press(window, button, action)) callback.cancel();
    }
}
