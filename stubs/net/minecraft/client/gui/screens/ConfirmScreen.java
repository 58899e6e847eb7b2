// Stand-in for Minecraft's ConfirmScreen (not the real class): a yes/no question answered through its callback.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final Component message;
    protected final BooleanConsumer f_95649_;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.f_95649_ = callback;
        this.message = message;
    }

    @Override
    protected void m_7856_() {
        int y = Math.min(f_96544_ / 6 + 96, f_96544_ - 24);
        m_142416_(Button.m_253074_(Component.m_237115_("gui.yes"), button -> f_95649_.accept(true))
                .m_252987_(f_96543_ / 2 - 155, y, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.no"), button -> f_95649_.accept(false))
                .m_252987_(f_96543_ / 2 + 5, y, 150, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 70, 0xFFFFFF);
        // Draws the message as one centred line; Minecraft wraps it into several lines first.
        graphics.m_280653_(f_96547_, message, f_96543_ / 2, 90, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 256) {
            f_95649_.accept(false);
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }
}
