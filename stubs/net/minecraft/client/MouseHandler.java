// Stand-in for Minecraft's MouseHandler (not the real class): the stand-in mouse; a position in window pixels, buttons go to the screen or key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double m_91589_() {
        return xpos;
    }

    public double m_91594_() {
        return ypos;
    }

    private double guiX() {
        Window window = minecraft.m_91268_();
        return xpos * window.m_85445_() / window.m_85443_();
    }

    private double guiY() {
        Window window = minecraft.m_91268_();
        return ypos * window.m_85446_() / window.m_85444_();
    }

    /** A button event: action 1 presses, 0 releases. */
    public void m_91530_(long window, int button, int action, int modifiers) {
        if (window != minecraft.m_91268_().m_85439_()) {
            return;
        }
        boolean press = action == 1;
        activeButton = press ? button : -1;
        Screen screen = minecraft.f_91080_;
        InputConstants.Key key = InputConstants.Type.MOUSE.m_84895_(button);
        if (screen != null) {
            if (press) {
                screen.m_6375_(guiX(), guiY(), button);
            } else {
                screen.m_6348_(guiX(), guiY(), button);
            }
            KeyMapping.m_90837_(key, false);
            return;
        }
        KeyMapping.m_90837_(key, press);
        if (press) {
            KeyMapping.m_90835_(key);
        }
    }

    /** Moves the pointer to x, y window pixels; with a button held over a screen this drags. */
    public void m_91561_(long window, double x, double y) {
        if (window != minecraft.m_91268_().m_85439_()) {
            return;
        }
        double oldX = guiX();
        double oldY = guiY();
        xpos = x;
        ypos = y;
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            screen.m_94757_(guiX(), guiY());
            if (activeButton != -1) {
                screen.m_7979_(guiX(), guiY(), activeButton, guiX() - oldX, guiY() - oldY);
            }
        }
    }

    /** A wheel turn, handed to the open screen at the pointer. */
    public void m_91526_(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.f_91080_;
        if (window != minecraft.m_91268_().m_85439_() || screen == null) {
            return;
        }
        screen.m_6050_(guiX(), guiY(), yOffset);
    }
}
