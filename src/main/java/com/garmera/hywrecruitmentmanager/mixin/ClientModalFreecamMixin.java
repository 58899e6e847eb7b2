/*
 * Halts Freecam's screen-edge camera motion while a FlightAltitudeScreen, WaterDepthScreen or
 * DigAreaShapeScreen is the current screen.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.breaking.client.DigAreaShapeScreen;
import com.garmera.hywrecruitmentmanager.movement.client.FlightAltitudeScreen;
import com.garmera.hywrecruitmentmanager.movement.client.WaterDepthScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.client.freecam.Freecam;

@Mixin(value = Freecam.class, remap = false)
public abstract class ClientModalFreecamMixin {
    @Shadow private static void clearEdgeMotionState() { throw new AssertionError("Mixin shadow"); }
    @Shadow private static void stopFreeCameraMotion() { throw new AssertionError("Mixin shadow"); }

    @Inject(method = "doEdgeMotion", at = @At("HEAD"), cancellable = true)
    private static void hyrm$heightDialogStopsCamera(CallbackInfo ci) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen instanceof FlightAltitudeScreen || screen instanceof WaterDepthScreen
                || screen instanceof DigAreaShapeScreen) {
            // On each call while one of these screens is open, the edge-motion state and camera
            // motion are reset and then doEdgeMotion is skipped. Once the screen changes, the
            // original method runs again.
            clearEdgeMotionState();
            stopFreeCameraMotion();
            ci.cancel();
        }
    }
}
