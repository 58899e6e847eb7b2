/*
 * Declares the flight-height key mapping, F8 by default, and registers it on the client mod event
 * bus with both the key-mapping event and HywInputRouter.
 */
package com.garmera.hywrecruitmentmanager.movement.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

import ydmsama.hundred_years_war.client.freecam.config.keys.HywInputRouter;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FlightHeightKey {
    /**
     * The two strings are translation keys for the binding and its category; F8 is only the
     * default and can be rebound.
     */
    public static final KeyMapping FLIGHT_HEIGHT = new KeyMapping(
            "key.hyw_recruitment_manager.flight_height", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F8,
            "key.categories.hyw_recruitment_manager");
    private FlightHeightKey() {}

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) { event.register(FLIGHT_HEIGHT); HywInputRouter.register(FLIGHT_HEIGHT); }
}
