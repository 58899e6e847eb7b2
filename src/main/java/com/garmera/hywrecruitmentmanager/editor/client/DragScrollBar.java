/*
 * Draws a 7-pixel vertical scroll bar whose position lives with the caller. Total, shown and
 * offset are read through suppliers on every use, and new offsets go out through the change
 * callback, so the thumb moves only once the offset supplier reflects them. A click on the thumb
 * keeps the grab point, and a click elsewhere on the track centers the thumb on the mouse. The
 * wheel moves one step per event. Every result is clamped to 0..total-shown.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Compact scroll bar supporting thumb dragging and mouse-wheel input. */
public final class DragScrollBar extends AbstractWidget {
    private final IntSupplier total, shown, offset;
    private final IntConsumer change;
    private boolean dragging;
    private double grab;

    public DragScrollBar(int x, int y, int height, IntSupplier total, IntSupplier shown, IntSupplier offset, IntConsumer change) {
        // The height is at least 20 pixels.
        super(x, y, 7, Math.max(20, height), Component.m_237113_("Scroll"));
        this.total = total; this.shown = shown; this.offset = offset; this.change = change;
    }
    /**
     * The largest offset. Zero means everything fits, which hides the bar and makes it ignore
     * input.
     */
    private int max() { return Math.max(0, total.getAsInt() - shown.getAsInt()); }
    /**
     * Thumb size follows the visible share, at least 18 and at most the bar height. Height 100
     * with 10 of 40 shown gives 25.
     */
    private int thumbHeight() { return Math.min(f_93619_, Math.max(18, f_93619_ * shown.getAsInt() / Math.max(1, total.getAsInt()))); }
    /**
     * Maps offset 0..max linearly onto the free track. With height 100, a 25-pixel thumb and max
     * 30, offset 15 puts the thumb top at 75*15/30 = 37.5, rounded to 38.
     */
    private int thumbTop() { return m_252907_() + (int) Math.round((double) (f_93619_ - thumbHeight()) * offset.getAsInt() / Math.max(1, max())); }
    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        if (max() == 0) return;
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, 0xFF18212B);
        graphics.m_280509_(m_252754_() + 1, thumbTop(), m_252754_() + f_93618_ - 1, thumbTop() + thumbHeight(), dragging || m_5953_(mouseX, mouseY) ? 0xFFE5C37D : 0xFF8092A3);
    }
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || max() == 0 || !m_5953_(mouseX, mouseY)) return false;
        // Grab is the mouse's distance from the thumb top. A click off the thumb uses half the
        // thumb height, so the thumb centers on the click.
        int top = thumbTop(); grab = mouseY >= top && mouseY <= top + thumbHeight() ? mouseY - top : thumbHeight() / 2.0;
        dragging = true; update(mouseY); return true;
    }
    private void update(double mouseY) {
        // The inverse of thumbTop: the mouse's place along the free track, times max, rounded and
        // then clamped.
        int position = (int) Math.round((mouseY - m_252907_() - grab) / Math.max(1, f_93619_ - thumbHeight()) * max());
        change.accept(Math.max(0, Math.min(max(), position)));
    }
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) { if (dragging && button == 0) { update(mouseY); return true; } return false; }
    /**
     * Consumes the release only when a drag was active, so other widgets still get ordinary
     * releases.
     */
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) { if (!dragging) return false; dragging = false; return true; }
    /**
     * Moves one unit whatever the delta's size. A positive delta lowers the offset.
     */
    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) { if (!m_5953_(mouseX, mouseY)) return false; change.accept(Math.max(0, Math.min(max(), offset.getAsInt() + (delta > 0 ? -1 : 1)))); return true; }
    @Override protected void m_168797_(NarrationElementOutput output) { m_168802_(output); }
}
