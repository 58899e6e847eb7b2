/*
 * Defines two key mappings in the mod's key category, defaulting to K and L, and registers each of
 * them both with the game's key mapping event and with HywInputRouter.
 */
package com.garmera.hywrecruitmentmanager.breaking.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.client.freecam.config.keys.HywInputRouter;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DigKeys {
    public static final KeyMapping DIG = new KeyMapping(
        "key.hyw_recruitment_manager.dig", InputConstants.Type.KEYSYM,
        InputConstants.KEY_K, "key.categories.hyw_recruitment_manager");
    public static final KeyMapping MODE = new KeyMapping(
        "key.hyw_recruitment_manager.dig_mode", InputConstants.Type.KEYSYM,
        InputConstants.KEY_L, "key.categories.hyw_recruitment_manager");

    /**
     * Runs on the mod bus. Each mapping goes to both registries; leaving one out keeps that side
     * unaware of the key.
     */
    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(DIG);
        event.register(MODE);
        HywInputRouter.register(DIG);
        HywInputRouter.register(MODE);
    }
}
