// Stand-in for the Hundred Years War mod's UIStyle (not the real class): the RTS HUD text style.
package ydmsama.hundred_years_war.client.freecam.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class UIStyle {
    private UIStyle() {
    }

    public static void drawString(GuiGraphics graphics, Font font, Component text, int x, int y, int color) {
        graphics.m_280430_(font, text, x, y, color);
    }
}
