// Stand-in for the Hundred Years War mod's ActionDisplayHandler (not the real class): the list of unit actions in the RTS HUD.
package ydmsama.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.main.entity.action.Action;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class ActionDisplayHandler {
    private ActionDisplayHandler() {
    }

    /** One row per action key offered by the selected units. */
    public static List<Component> actionRows() {
        Set<String> keys = new LinkedHashSet<>();
        List<Component> rows = new ArrayList<>();
        for (Entity entity : SelectionHandler.getInstance().getSelectedEntities()) {
            if (entity instanceof BaseCombatEntity unit) {
                for (Action action : unit.getActions()) {
                    if (keys.add(action.getKeyBindingId())) {
                        rows.add(Component.m_237115_("action.hundred_years_war." + action.getName().toLowerCase(Locale.ROOT)));
                    }
                }
            }
        }
        return rows;
    }

    public static void renderActionList(GuiGraphics graphics) {
        if (!Freecam.isEnabled()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        List<Component> rows = actionRows();
        int top = mc.m_91268_().m_85446_() - rows.size() * 12 - 10;
        for (int i = 0; i < rows.size(); i++) {
            UIStyle.drawString(graphics, mc.f_91062_, rows.get(i), 10, top + i * 12, 0xFFFFFF);
        }
    }
}
