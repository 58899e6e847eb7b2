// Stand-in for the Hundred Years War mod's SelectionHUD (not the real class): the selected units summary in the RTS HUD.
package ydmsama.hundred_years_war.client.freecam.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;

public final class SelectionHUD {
    private SelectionHUD() {
    }

    public static Component summary() {
        return Component.m_237110_("hud.hundred_years_war.selected",
                SelectionHandler.getInstance().getSelectedEntities().size());
    }

    public static void render(GuiGraphics graphics) {
        if (Freecam.isEnabled() && !SelectionHandler.getInstance().getSelectedEntities().isEmpty()) {
            UIStyle.drawString(graphics, Minecraft.m_91087_().f_91062_, summary(), 5, 5, 0xFFFFFF);
        }
    }
}
