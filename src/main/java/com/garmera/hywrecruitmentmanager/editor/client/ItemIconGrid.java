/*
 * Draws a scrollable grid of 22-pixel cells, each holding the stack decoded from an Entry id, with
 * an optional count overlay and a highlighted selection. rowOffset is the first visible row; the
 * DragScrollBar reads and writes it through lambdas, scrollRows and the wheel clamp it, and
 * entries resets it to 0. index maps a mouse position to an entry, which clicks report with the
 * button to the callback. A selected id that matches no entry exactly is matched by
 * ItemChoiceDedup fingerprint and stored in selectedMatch for drawing.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.runtime.ItemStackSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;

/** Scrollable item grid with native stack rendering and tooltips. */
public final class ItemIconGrid extends AbstractWidget {

    /**
     * Cell pitch in pixels; each drawn tile is 20 pixels, which leaves a 2-pixel gap.
     */
    public static final int CELL = 22;
    public record Entry(String id, String count) {
        /**
         * An empty count means no overlay is drawn.
         */
        public Entry(String id) { this(id, ""); }
    }

    private List<Entry> entries = List.of();
    private final BiConsumer<String, Integer> clicked;
    private int rowOffset;
    private String selected;
    /**
     * The entry id that is actually highlighted; it differs from selected when only a fingerprint
     * matches.
     */
    private String selectedMatch;
    private final DragScrollBar scrollbar;

    public ItemIconGrid(
            int x,
            int y,
            int width,
            int height,
            BiConsumer<String, Integer> clicked) {
        super(x, y, width, height, Component.m_237113_("Item icons"));
        this.clicked = clicked;
        // The scrollbar takes the rightmost 7 pixels. Total rows is a ceiling division, so 25
        // entries in 6 columns gives 5 rows.
        scrollbar = new DragScrollBar(
            x + width - 7, y, height,
            () -> (entries.size() + columns() - 1) / columns(), this::visibleRows,
            () -> rowOffset, value -> rowOffset = value);
    }

    /**
     * Copies the list, returns to the top row and resolves the selection again against the new
     * entries.
     */
    public void entries(List<Entry> values) {
        this.entries = List.copyOf(values);
        rowOffset = 0;
        resolveSelected();
    }

    public void selected(String id) {
        this.selected = id;
        resolveSelected();
    }

    private void resolveSelected() {
        selectedMatch = selected;
        // With no selection or an exact id match, selectedMatch stays equal to selected.
        if (selected == null || entries.stream().anyMatch(entry -> entry.id.equals(selected))) {
            return;
        }
        // An unmatched selection may still describe the same stack as one of the entries.
        Object key = ItemChoiceDedup.fingerprint(selected);
        for (var entry : entries) {
            if (key.equals(ItemChoiceDedup.fingerprint(entry.id))) {
                selectedMatch = entry.id;
                return;
            }
        }
    }

    public int size() {
        return entries.size();
    }

    public int columns() {
        // Reserves 10 pixels for the scrollbar: a width of 120 gives 110 / 22 = 5 columns, and
        // never fewer than 1.
        return Math.max(1, (f_93618_ - 10) / CELL);
    }

    public int visibleRows() {
        return Math.max(1, f_93619_ / CELL);
    }

    public void scrollRows(int amount) {
        int rows = (entries.size() + columns() - 1) / columns();
        // Clamps to 0 through rows minus visibleRows: with 10 rows and 4 visible, offset 5 plus 3
        // becomes 6.
        rowOffset = Math.max(0, Math.min(Math.max(0, rows - visibleRows()), rowOffset + amount));
    }

    private int index(double mouseX, double mouseY) {
        if (!m_5953_(mouseX, mouseY)) {
            return -1;
        }
        // The 2-pixel gap after a tile still counts as part of that cell.
        int column = (int) (mouseX - m_252754_()) / CELL;
        int row = (int) (mouseY - m_252907_()) / CELL;
        // Rejects points in the right margin past the last column or below the last full visible
        // row.
        if (column >= columns() || row >= visibleRows()) {
            return -1;
        }
        // With 5 columns, offset 2, row 1 and column 3 give 3 * 5 + 3 = 18; a slot past the end of
        // the list gives -1.
        int absolute = (rowOffset + row) * columns() + column;
        return absolute < entries.size() ? absolute : -1;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        Font font = Minecraft.m_91087_().f_91062_;
        int hovered = index(mouseX, mouseY);
        int start = rowOffset * columns();
        // Only the visible window is drawn: at most columns times visibleRows entries, starting at
        // rowOffset.
        int end = Math.min(entries.size(), start + columns() * visibleRows());
        for (int absolute = start; absolute < end; absolute++) {
            Entry entry = entries.get(absolute);
            int relative = absolute - start;
            int x = m_252754_() + relative % columns() * CELL;
            int y = m_252907_() + relative / columns() * CELL;
            // The selection color wins over the hover color.
            int border = Objects.equals(selectedMatch, entry.id) ? 0xFFD9B76D
                : absolute == hovered ? 0xFF96A9BC : 0xFF485461;
            graphics.m_280509_(x, y, x + 20, y + 20, border);
            graphics.m_280509_(x + 1, y + 1, x + 19, y + 19, 0xFF1D252D);
            ItemStack stack = stack(entry.id);
            if (stack.m_41619_()) {
                graphics.m_280653_(font, Component.m_237113_("×"), x + 10, y + 5, 0xFF8C9BA9);
            } else {
                try {
                    graphics.m_280480_(stack, x + 2, y + 2);
                } catch (RuntimeException rendererFailure) {
                    // A failing item renderer must not collapse the whole picker.
                    graphics.m_280056_(font, "?", x + 7, y + 6, 0xFFFFAAAA, false);
                }
            }
            if (!entry.count.isEmpty()) {
                // Small right-aligned count in the lower corner of the cell.
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(x + 19, y + 14, 210.0F);
                graphics.m_280168_().m_85841_(0.7F, 0.7F, 1F);
                // The x position is minus the text width, so after scaling by 0.7 the text ends at
                // the translated x + 19.
                graphics.m_280056_(font, entry.count, -font.m_92895_(entry.count),
                    0, 0xFFFFFFFF, true);
                graphics.m_280168_().m_85849_();
            }
        }
        if (entries.isEmpty()) {
            graphics.m_280056_(font, "No items", m_252754_() + 3, m_252907_() + 6, 0xFF9BA8B5, false);
        }
        scrollbar.m_88315_(graphics, mouseX, mouseY, partial);
        // The tooltip is drawn last, after the scrollbar, so it lies on top of the grid.
        if (hovered >= 0) {
            Entry entry = entries.get(hovered);
            ItemStack hoveredStack = stack(entry.id);
            graphics.renderTooltip(font, tooltipLines(entry),
                hoveredStack.m_150921_(), hoveredStack, mouseX, mouseY);
        }
    }

    /** Resolves a selection to the stack shown in the grid and its tooltips. */
    public static ItemStack stack(String id) {
        // This id gets a fixed item before any decoding is tried.
        if ("hundred_years_war:any_log".equals(id)) {
            return new ItemStack(Items.f_41837_);
        }
        try {
            return ItemStackSelection.decode(id);
        } catch (RuntimeException invalid) {
            return ItemStack.f_41583_;
        }
    }

    /**
     * Flattens the tooltip lines into plain text joined by newlines, which drops each line's
     * styling.
     */
    public static Component tooltip(Entry entry) {
        return Component.m_237113_(tooltipLines(entry).stream()
            .map(Component::getString).collect(Collectors.joining("\n")));
    }

    /** Native stack tooltip followed by a line with the item id. */
    public static List<Component> tooltipLines(Entry entry) {
        // This fallback name is used only when the stack gives no tooltip lines.
        String name = "hundred_years_war:any_log".equals(entry.id) ? "Any log"
            : entry.id.equals("minecraft:air") ? "Empty slot" : stack(entry.id).m_41786_().getString();
        ItemStack stack = stack(entry.id);
        ArrayList<Component> lines = new ArrayList<>();
        if (!stack.m_41619_()) {
            // Vanilla tooltip lines with the default (non-advanced) flag.
            lines.addAll(stack.m_41651_(
                Minecraft.m_91087_().f_91074_,
                TooltipFlag.Default.f_256752_));
        }
        if (lines.isEmpty()) {
            lines.add(Component.m_237113_(name));
        }
        // The id line is always appended, even for entries that cannot be decoded.
        lines.add(Component.m_237113_(ItemStackSelection.itemId(entry.id))
            .m_130940_(ChatFormatting.DARK_GRAY));
        return List.copyOf(lines);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The scrollbar gets the press first, so a press on it never selects a cell.
        if (scrollbar.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        int index = index(mouseX, mouseY);
        // Only buttons 0 and 1 select, and only while f_93623_ and f_93624_ are set; the clicked
        // id becomes the exact match with no fingerprint lookup.
        if (f_93623_ && f_93624_ && index >= 0 && button <= 1) {
            selected = entries.get(index).id;
            selectedMatch = selected;
            clicked.accept(selected, button);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(
            double mouseX, double mouseY, int button, double dragX, double dragY) {
        return scrollbar.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return scrollbar.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double deltaY) {
        if (!m_5953_(mouseX, mouseY)) {
            return false;
        }
        // A positive delta scrolls up one row; zero or a negative delta scrolls down one.
        scrollRows(deltaY > 0 ? -1 : 1);
        return true;
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
