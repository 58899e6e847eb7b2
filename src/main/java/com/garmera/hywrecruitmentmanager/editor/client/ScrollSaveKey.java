/*
 * Binds a key that, with no screen open and a scroll item in the main hand, sends a snapshot
 * request through EditorNetwork. showHint and renderHint draw a right-aligned prompt naming the
 * key, but only for players with permission level 2 holding a tagged scroll that is managed or has
 * entity data.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.network.EditorNetwork;
import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedScrolls;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

import ydmsama.hundred_years_war.main.item.BaseScrollItem;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class ScrollSaveKey {
    public static final KeyMapping KEY = new KeyMapping("key.hyw_recruitment_manager.save_scroll_unit",
        InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F10, "key.categories.hyw_recruitment_manager");

    private ScrollSaveKey() {}

    public static boolean showHint(Minecraft mc) {
        // The tick handler does not check these conditions, so the hint is stricter than the key
        // itself.
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_ || !mc.f_91074_.m_20310_(2)
            || KEY.m_90862_()) return false;
        ItemStack stack = mc.f_91074_.m_21205_();
        // 10 is the compound tag type
        return stack.m_41720_() instanceof BaseScrollItem && stack.m_41782_()
            && (ManagedScrolls.isManaged(stack) || stack.m_41783_().m_128425_("EntityData", 10));
    }
    /**
     * The key's current binding is passed in as an argument, so the text follows rebinding.
     */
    public static Component hintText() { return Component.m_237110_("hud.hyw_recruitment_manager.save_scroll_unit", new Object[]{KEY.m_90863_()}); }

    public static void renderHint(GuiGraphics graphics) {
        Minecraft mc = Minecraft.m_91087_();
        if (!showHint(mc)) return;
        Component text = hintText();
        // Drawn at y 40, below the scroll count line at y 28.
        graphics.m_280430_(mc.f_91062_, text, mc.m_91268_().m_85445_() - 6 - mc.f_91062_.m_92852_(text), 40,
            0xFFFFFF);
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Drains every queued press; presses made while a screen is open are consumed without
        // effect.
        while (KEY.m_90859_()) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91080_ == null && mc.f_91074_ != null
                && mc.f_91074_.m_21205_().m_41720_() instanceof BaseScrollItem)
                EditorNetwork.snapshotScroll();
        }
    }

    @Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent public static void registerScrollSaveUnitKey(RegisterKeyMappingsEvent event) {
            // Drop any mapping already listed under this name before registering it.
            var options = Minecraft.m_91087_().f_91066_;
            options.f_92059_ = Arrays.stream(options.f_92059_)
                .filter(key -> !key.m_90860_().equals(KEY.m_90860_()))
                .toArray(KeyMapping[]::new);
            // Same name-based filtering as the scroll count key, so only this mapping is
            // registered under its name.
            event.register(KEY);
        }
    }
}
