/*
 * Lets ClientDigging consume mouse button events before Minecraft's handler sees them. Whenever
 * ClientDigging.mouse returns true, the original onPress is cancelled.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.breaking.client.ClientDigging;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MouseHandler.class, priority = 0)
public abstract class ClientDigMouseMixin
{
    @Inject(
            method = "onPress",
            at = @At("HEAD"),
            cancellable = true
    )
    private void hyrm$dig(
            long window,
            int button,
            int action,
            int mods,
            CallbackInfo callback
    )
    {
        // Events whose window handle differs from the one read from the Minecraft instance pass
        // through without reaching ClientDigging.
        if (window != Minecraft.m_91087_().m_91268_().m_85439_()) {
            return;
        }
        // A false result leaves the press to the normal mouse handling.
        if (ClientDigging.mouse(button, action)) {
            callback.cancel();
        }
    }
}
