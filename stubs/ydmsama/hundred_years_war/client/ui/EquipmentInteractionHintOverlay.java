// Stand-in for the Hundred Years War mod's EquipmentInteractionHintOverlay (not the real class): the hint under the crosshair for equipping units.
package ydmsama.hundred_years_war.client.ui;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import ydmsama.hundred_years_war.client.utils.EquipmentReplacementClientHelper;
import ydmsama.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;

public final class EquipmentInteractionHintOverlay {
    private EquipmentInteractionHintOverlay() {
    }

    public static String getActionTranslationKey(EquipmentInteractionHintAction action) {
        return "hud.hundred_years_war.equipment_interaction." + action.name().toLowerCase(Locale.ROOT);
    }

    public static void render(GuiGraphics graphics) {
        Minecraft mc = Minecraft.m_91087_();
        EquipmentInteractionHintAction action = EquipmentReplacementClientHelper.getInteractionHintAction(mc);
        if (action == EquipmentInteractionHintAction.NONE) {
            return;
        }
        int x = mc.m_91268_().m_85445_() / 2 + 8;
        int y = mc.m_91268_().m_85446_() / 2 + 8;
        graphics.m_280430_(mc.f_91062_, Component.m_237115_(getActionTranslationKey(action)), x, y, 0xFFFFFF);
    }
}
