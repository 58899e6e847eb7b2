/*
 * A picker for the dig area shape, opened by ClientDigging.arm in area mode. The three shape
 * buttons close the screen and hand their shape to ClientDigging.chooseShape, while Cancel goes
 * through m_7379_, which cancels the dig selection. The render pass draws a translucent panel, the
 * title and four help lines, then the widgets on top.
 */
package com.garmera.hywrecruitmentmanager.breaking.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DigAreaShapeScreen extends Screen {
    public DigAreaShapeScreen() {
        super(Component.m_237113_("Dig Area Shape"));
    }

    /**
     * Layout is relative to the screen centre: Cuboid is 248 wide, the two staircase buttons are
     * 120 wide side by side with an 8-pixel gap, and Cancel is 100 wide, centred below the help
     * text.
     */
    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237113_("Cuboid"),
                button -> choose(DigAreaShape.CUBOID))
            .m_252987_(f_96543_ / 2 - 124, f_96544_ / 2 - 44, 248, 20)
            .m_257505_(Tooltip.m_257550_(Component.m_237113_(
                "Select two opposite corners. Dig every permitted block inside the box.")))
            .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Staircase Up"),
                button -> choose(DigAreaShape.STAIRCASE_UP))
            .m_252987_(f_96543_ / 2 - 124, f_96544_ / 2 - 18, 120, 20)
            .m_257505_(Tooltip.m_257550_(Component.m_237113_(
                "Click the lowest block to dig in the first row, just above the step you want to keep. "
                    + "The second click sets horizontal direction, length and width; its height is ignored. "
                    + "Each row rises one block. Clears above the steps with at least two blocks of headroom. "
                    + "Removes blocks only; it does not place missing steps. Up to 512 permitted blocks per order.")))
            .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Staircase Down"),
                button -> choose(DigAreaShape.STAIRCASE))
            .m_252987_(f_96543_ / 2 + 4, f_96544_ / 2 - 18, 120, 20)
            .m_257505_(Tooltip.m_257550_(Component.m_237113_(
                "Click the lowest block to dig in the first row, just above the step you want to keep. "
                    + "The second click sets horizontal direction, length and width; its height is ignored. "
                    + "Each row descends one block, leaving solid steps and at least two blocks of headroom. "
                    + "Up to 512 permitted blocks per order.")))
            .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> m_7379_())
            .m_252987_(f_96543_ / 2 - 50, f_96544_ / 2 + 75, 100, 20).m_253136_());
    }

    /**
     * Closing first, with the same call arm used to open this screen, lets chooseShape's selection
     * state be the last word. choose never calls m_7379_ itself, so it does not cancel the
     * selection.
     */
    private void choose(DigAreaShape shape) {
        f_96541_.m_91152_(null);
        ClientDigging.chooseShape(shape);
    }

    /**
     * Cancel and every other path through this method drop the pending selection before the base
     * close.
     */
    @Override
    public void m_7379_() {
        ClientDigging.cancelPreview();
        super.m_7379_();
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * The panel is 360 wide, clamped to 4-pixel margins, and spans from 80 above to 107 below
     * centre. The help lines sit 12 pixels apart between the staircase buttons, which end 2 below
     * centre, and Cancel at 75 below. super runs last so the buttons draw over the panel.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(Math.max(4, f_96543_ / 2 - 180), f_96544_ / 2 - 80,
            Math.min(f_96543_ - 4, f_96543_ / 2 + 180), f_96544_ / 2 + 107,
            0xDA15202C);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 66, 0xFFFFFF);
        graphics.m_280137_(f_96547_, "Stairs: start above the first step to keep.",
            f_96543_ / 2, f_96544_ / 2 + 14, 0xC5D8E5);
        graphics.m_280137_(f_96547_, "Up / Down: one block per row.",
            f_96543_ / 2, f_96544_ / 2 + 26, 0xC5D8E5);
        graphics.m_280137_(f_96547_, "Click once to start, then again to confirm.",
            f_96543_ / 2, f_96544_ / 2 + 38, 0xC5D8E5);
        graphics.m_280137_(f_96547_, "Middle mouse moves the camera during selection.",
            f_96543_ / 2, f_96544_ / 2 + 50, 0xC5D8E5);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
