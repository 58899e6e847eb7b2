// Stand-in for Minecraft's AbstractButton (not the real class): a widget pressed by a left click or Enter/Space.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    /**
     * Empty in this stub, so nothing is drawn; Minecraft's button draws its background and message
     * here.
     */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_) {
            return false;
        }
        if (key == 257 || key == 32 || key == 335) {
            m_5691_();
            return true;
        }
        return false;
    }
}
