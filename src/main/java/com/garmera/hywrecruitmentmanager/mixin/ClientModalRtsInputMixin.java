/*
 * Intercepts KeyboardHandler.keyPress at its head. While one of the listed screens, or any screen
 * from the natural.client package, is current, it hands the key straight to that screen and
 * cancels the rest of the handler. A priority of 0 applies this hook ahead of other mixins on the
 * same method.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.breaking.client.DigAreaShapeScreen;
import com.garmera.hywrecruitmentmanager.editor.client.SpawnEffectEditorScreen;
import com.garmera.hywrecruitmentmanager.movement.client.FlightAltitudeScreen;
import com.garmera.hywrecruitmentmanager.movement.client.LocomotionScreen;
import com.garmera.hywrecruitmentmanager.movement.client.WaterDepthScreen;
import com.garmera.hywrecruitmentmanager.unit.menu.client.UnitControlScreen;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.client.freecam.config.keys.HywInputRouter;

/**
 * Native modal dialogs must win over Freecam's RTS and gameplay keys. Registering
 * earlier than HYW prevents the addon from ever seeing WASD, arrows or Shift
 * while one of these screens is open.
 */
@Mixin(value = KeyboardHandler.class, priority = 0)
public abstract class ClientModalRtsInputMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void hyrm$modalInput(long window, int key, int scanCode, int action, int modifiers, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.m_91087_();
        Screen screen = minecraft.f_91080_;
        // Key events from any window other than the main one take the normal path.
        if (window != minecraft.m_91268_().m_85439_()) return;
        // A null screen fails every instanceof test and the null guard on the package comparison,
        // so with no screen open the method returns here.
        if (!(screen instanceof FlightAltitudeScreen
                || screen instanceof WaterDepthScreen
                || screen instanceof LocomotionScreen
                || screen instanceof DigAreaShapeScreen
                || screen instanceof SpawnEffectEditorScreen
                || screen instanceof UnitControlScreen
                || screen != null && screen.getClass().getPackageName()
                .equals("com.garmera.hywrecruitmentmanager.natural.client"))) return;
        // Releases HYW's routed inputs first, so keys it already treated as held are let go even
        // though their release events now go to the dialog.
        HywInputRouter.releaseAll();
        // GLFW_RELEASE goes to the screen's m_7920_, while PRESS and REPEAT go to m_7933_. Any
        // other action reaches neither, but it is still cancelled below.
        if (action == GLFW.GLFW_RELEASE) screen.m_7920_(key, scanCode, modifiers);
        else if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT) screen.m_7933_(key, scanCode, modifiers);
        ci.cancel();
    }
}
