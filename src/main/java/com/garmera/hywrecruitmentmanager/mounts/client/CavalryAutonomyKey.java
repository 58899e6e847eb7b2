/*
 * Declares a client key mapping, defaulting to Y in the mod's own category, and registers it on
 * the mod event bus during key mapping registration.
 */
package com.garmera.hywrecruitmentmanager.mounts.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

import ydmsama.hundred_years_war.client.freecam.config.keys.HywInputRouter;

/** Key binding that toggles cavalry-carrier autonomy. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CavalryAutonomyKey {

    public static final KeyMapping AUTONOMOUS_CAVALRY = new KeyMapping(
            "key.hyw_recruitment_manager.autonomous_cavalry",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, "key.categories.hyw_recruitment_manager");

    private CavalryAutonomyKey() {}

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(AUTONOMOUS_CAVALRY);
        // After the Forge event registration, the same mapping object is also passed to
        // HywInputRouter.register.
        HywInputRouter.register(AUTONOMOUS_CAVALRY);
    }
}
