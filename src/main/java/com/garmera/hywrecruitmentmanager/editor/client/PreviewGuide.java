/*
 * Shows a set of explanation texts as a toggleable panel split into pages that fit the screen. add
 * creates a toggle button and two arrow buttons. draw wraps every text to the panel width and cuts
 * it into chunks that fit the available height, so one text may span several pages. The page count
 * is known only after a draw, and the arrows read it from that shared state.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Paged, button-controlled explanation panel for a live preview scene. */
public final class PreviewGuide {
    private final List<String> pages;
    private int page;
    private int visiblePages;
    private boolean open;

    public PreviewGuide(String... pages) { this.pages = List.of(pages); }
    public boolean isOpen() { return open; }

    public void add(int x, int y,
            Consumer<Button> add) {
        // The default width of 164 gives a 112-pixel toggle and two 22-pixel arrows, each with a
        // 4-pixel gap.
        add(x, y, 164, add);
    }

    public void add(int x, int y, int width,
            Consumer<Button> add) {
        int labelWidth = Math.max(30, width - 52);
        add.accept(Button.m_253074_(
                Component.m_237113_(open ? "Hide" : "Explanation"),
                b -> {
                    open = !open;
                    b.m_93666_(Component
                            .m_237113_(open ? "Hide" : "Explanation"));
                }).m_252987_(x, y, labelWidth, 20).m_253136_());
        add.accept(Button.m_253074_(
                Component.m_237113_("‹"),
                b -> page = Math.max(0, page - 1)).m_252987_(x + labelWidth + 4, y, 22, 20).m_253136_());
        add.accept(Button.m_253074_(
                Component.m_237113_("›"),
                b -> page = Math.min(Math.max(0, visiblePages - 1), page + 1))
                .m_252987_(x + labelWidth + 30, y, 22, 20).m_253136_());
    }

    public void draw(GuiGraphics g, int x, int y, int width) {
        draw(g, x, y, width,
                Minecraft.m_91087_().m_91268_().m_85446_() - y - 90);
    }

    public void draw(GuiGraphics g, int x, int y, int width, int maxHeight) {
        if (!open || width < 30 || maxHeight < 40) return;
        Font font = Minecraft.m_91087_().f_91062_;
        // Gives the lines of text per page after a 32-pixel header, at 11 pixels per line.
        // Example: maxHeight 120 gives 8 rows, and anything under 43 still gives 1.
        int rows = Math.max(1, (maxHeight - 32) / 11);
        var wrapped = new ArrayList<List<FormattedCharSequence>>();
        for (String text : pages) {
            var lines = font.m_92923_(
                    Component.m_237113_(text), Math.max(10, width - 16));
            for (int from = 0; from < lines.size(); from += rows) {
                wrapped.add(lines.subList(from, Math.min(lines.size(), from + rows)));
            }
        }
        if (wrapped.isEmpty()) return;
        visiblePages = wrapped.size();
        // Pulls the page back if re-wrapping produced fewer pages, for example after a resize.
        page = Math.min(page, visiblePages - 1);
        List<FormattedCharSequence> lines = wrapped.get(page);
        int panelHeight = Math.min(maxHeight, 32 + lines.size() * 11);
        g.m_280168_().m_85836_();
        // Raising depth to 400 draws the panel over the widgets. The push above and the region set
        // next are both undone in finally, even if drawing throws.
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        g.m_280588_(x, y, x + width, y + panelHeight);
        try {
            g.m_280509_(x, y, x + width, y + panelHeight, 0xFF171D25);
            g.m_280488_(font,
                    font.m_92834_("Explanation " + (page + 1) + " / "
                            + visiblePages, width - 16), x + 8, y + 5, 0xFFE5BC);
            g.m_280488_(font,
                    font.m_92834_("Use ‹ / › to continue", width - 16),
                    x + 8, y + 16, 0xB6C9D5);
            for (int n = 0; n < lines.size(); n++) {
                g.m_280648_(font, lines.get(n), x + 8, y + 29 + n * 11, 0xFFD6DCE5);
            }
        } finally {
            g.m_280618_();
            g.m_280168_().m_85849_();
        }
    }
}
