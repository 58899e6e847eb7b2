// Stand-in for Minecraft's KeyboardHandler (not the real class): the stand-in keyboard; key events go to the open screen or the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key event: action 1 presses, 2 repeats, 0 releases. */
    public void m_90893_(long window, int key, int scanCode, int action, int modifiers) {
        if (window != minecraft.m_91268_().m_85439_()) {
            return;
        }
        InputConstants.Key input = InputConstants.m_84827_(key, scanCode);
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            if (action == 0) {
                screen.m_7920_(key, scanCode, modifiers);
            } else {
                screen.m_7933_(key, scanCode, modifiers);
            }
            KeyMapping.m_90837_(input, false);
            return;
        }
        if (action == 0) {
            KeyMapping.m_90837_(input, false);
        } else {
            KeyMapping.m_90837_(input, true);
            KeyMapping.m_90835_(input);
        }
    }

    /** A typed character, handed to the open screen. */
    public void m_90889_(long window, int codePoint, int modifiers) {
        Screen screen = minecraft.f_91080_;
        if (window != minecraft.m_91268_().m_85439_() || screen == null) {
            return;
        }
        for (char character : Character.toChars(codePoint)) {
            screen.m_5534_(character, modifiers);
        }
    }
}
