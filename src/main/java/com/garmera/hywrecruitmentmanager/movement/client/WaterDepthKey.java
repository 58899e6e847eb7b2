/*
 * Declares the swim-depth key mapping, U by default, and registers it on the client mod event bus
 * with both the key-mapping event and HywInputRouter.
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
public final class WaterDepthKey {
    /**
     * The strings are translation keys for the binding and its shared category; U is only the
     * default key and can be rebound.
     */
    public static final KeyMapping SWIM_DEPTH = new KeyMapping(
            "key.hyw_recruitment_manager.swim_depth", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_U,
            "key.categories.hyw_recruitment_manager");
    private WaterDepthKey() {}

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) { event.register(SWIM_DEPTH); HywInputRouter.register(SWIM_DEPTH); }
}
