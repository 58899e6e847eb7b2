/*
 * Tracks a client-side scroll summon count, always between 1 and 256 and 1 by default, and shows
 * it on the HUD while a scroll item is held. The key opens ScrollCountScreen only when no other
 * screen is open; logging out puts the count back to 1. The nested class registers the key on the
 * mod event bus.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

import ydmsama.hundred_years_war.client.utils.ClientCreativeModeSettings;
import ydmsama.hundred_years_war.main.item.BaseScrollItem;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class ScrollCountClient {
    public static final KeyMapping KEY = new KeyMapping("key.hyw_recruitment_manager.scroll_count",
        InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F7, "key.categories.hyw_recruitment_manager");
    /**
     * Read by ScrollCountScreen as its starting value; it is written only through accept and the
     * logout reset.
     */
    private static int count = 1;

    private ScrollCountClient() {}

    public static int count() { return count; }
    /**
     * Clamps the value, so 0 becomes 1 and 300 becomes 256.
     */
    public static void accept(int value) { count = Math.max(1, Math.min(256, value)); }
    private static boolean held() { Minecraft mc = Minecraft.m_91087_(); return mc.f_91074_ != null && mc.f_91074_.m_21093_(s -> s.m_41720_() instanceof BaseScrollItem); }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Drains every queued press; presses made while a screen is open are consumed without
        // effect.
        while (KEY.m_90859_()) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91080_ == null && held()) mc.m_91152_(new ScrollCountScreen());
        }
    }

    @SubscribeEvent public static void overlay(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Hidden while a screen is open, when the HUD is hidden, with no scroll held, or when the
        // summon indicator setting is off.
        if (mc.f_91080_ != null || mc.f_91066_.f_92062_ || !held() || !ClientCreativeModeSettings.shouldShowSummonIndicator()) return;
        String text = "Scroll count: " + count + " [" + KEY.m_90863_().getString() + "]";
        // Right-aligned 6 pixels from the screen edge at y 28, using the text's measured width.
        event.getGuiGraphics().m_280488_(mc.f_91062_, text,
            mc.m_91268_().m_85445_() - 6 - mc.f_91062_.m_92895_(text), 28, 0xFFFFFF);
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { count = 1; }

    @Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent public static void registerScrollCountKey(RegisterKeyMappingsEvent event) {
            // Drop any mapping already listed under this name before registering it.
            var options = Minecraft.m_91087_().f_91066_;
            options.f_92059_ = Arrays.stream(options.f_92059_)
                .filter(key -> !key.m_90860_().equals(KEY.m_90860_()))
                .toArray(KeyMapping[]::new);
            // The filter compares names, so a mapping already in the list under KEY's name is
            // removed and only this one is registered.
            event.register(KEY);
        }
    }
}
