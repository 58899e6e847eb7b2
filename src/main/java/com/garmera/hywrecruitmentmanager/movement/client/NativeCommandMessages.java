/*
 * Builds feedback components from translation keys and shows them to the local player. Nothing is
 * shown when there is no local player.
 */
package com.garmera.hywrecruitmentmanager.movement.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** Builds localized native command messages. */
public final class NativeCommandMessages {
    private NativeCommandMessages() {}

    public static Component message(String key, ChatFormatting color, boolean sent) {
        // With sent true, the result is "msg.hyw.send", then the colored key, then
        // "msg.hyw.command". With sent false, it is "msg.hyw.action", then the colored key, then
        // an empty component.
        return Component.m_237115_(sent ? "msg.hyw.send" : "msg.hyw.action")
                .m_7220_(Component.m_237115_(key).m_130940_(color))
                .m_7220_(sent ? Component.m_237115_("msg.hyw.command") : Component.m_237119_());
    }

    public static void show(String key, ChatFormatting color, boolean sent) {
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) player.m_5661_(message(key, color, sent), true);
    }

    /** Shows local feedback for a mode command's current state. */
    public static void mode(String command, String stateKey) {
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            player.m_5661_(Component.m_237115_(command).m_130940_(ChatFormatting.YELLOW)
                    .m_130946_(": ").m_7220_(Component.m_237115_(stateKey).m_130940_(
                            stateKey.endsWith(".on") ? ChatFormatting.GREEN
                                    : stateKey.endsWith(".off") ? ChatFormatting.RED : ChatFormatting.YELLOW)), true);
        }
    }
}
