/*
 * Lets the user pick a unit template from the choice list, showing one of three sources (Saved,
 * Trash, Spawn rules) at a time. Choices are narrowed by source and by a LibraryFilters instance
 * that holds the search text, faction and category. Clicking a row passes its template to the
 * selected consumer and leaves navigation to that consumer; hovering a row shows the template in a
 * preview panel to the right. The source and offset are fields kept across widget rebuilds, and
 * switching source rebuilds the whole layout so the tab states follow.
 */
package com.garmera.hywrecruitmentmanager.natural.client;

import com.garmera.hywrecruitmentmanager.editor.client.DragScrollBar;
import com.garmera.hywrecruitmentmanager.editor.client.LibraryFilters;
import com.garmera.hywrecruitmentmanager.editor.client.LibraryHoverPreview;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.natural.NaturalNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class NaturalTemplatePicker extends Screen {
    private final Screen parent;
    private final List<NaturalNetwork.Choice> choices;
    private final Consumer<UnitTemplate> selected;
    private final List<Button> rows = new ArrayList<>();
    private List<NaturalNetwork.Choice> filtered = List.of();
    /**
     * source indexes the three source labels (0–2), and listWidth is set during layout and then
     * reused by refresh, scrolling and rendering.
     */
    private int source, offset, listWidth;
    private String query = "";
    private final LibraryFilters filters = new LibraryFilters();
    private final LibraryHoverPreview preview = new LibraryHoverPreview();
    private Button faction, category;

    public NaturalTemplatePicker(Screen parent, List<NaturalNetwork.Choice> choices, Consumer<UnitTemplate> selected) {
        super(Component.m_237113_("Choose Spawn Unit"));
        this.parent = parent; this.choices = choices; this.selected = selected;
    }

    @Override
    protected void m_7856_() {
        rows.clear();
        // This order must match the label array in refresh, because source holds an index into it.
        String[] sources = {"Saved", "Trash", "Spawn rules"};
        int w = (this.f_96543_ - 24) / 3;
        for (int i = 0; i < 3; i++) {
            int s = i;
            m_142416_(Button.m_253074_(Component.m_237113_(sources[i]), b -> {
                // Switching source resets the scroll and rebuilds so that the tab flags set below
                // are recomputed.
                source = s; offset = 0; m_232761_();
            }).m_252987_(12 + i * w, 29, w - 2, 20).m_253136_()).f_93623_ = i != source;
        }
        // The list gets three fifths of the width minus 10, at least 120; a width of 400 gives
        // 230, leaving the rest for the preview.
        listWidth = Math.max(120, this.f_96543_ * 3 / 5 - 10);
        EditBox search = m_142416_(new EditBox(this.f_96547_, 12, 55, listWidth - 12, 20,
                Component.m_237113_("Search units")));
        // The query is kept here so the box can be refilled after a rebuild, and it is also passed
        // to the filters that do the matching.
        search.m_94144_(query); search.m_94151_(v -> { query = v; filters.query(v); offset = 0; refresh(); });
        int half = (listWidth - 14) / 2;
        faction = m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            // The faction cycle is given the faction of every choice across all sources, not just
            // the visible tab.
            filters.cycleFaction(choices.stream().map(c -> c.template().faction()).toList());
            offset = 0; refresh();
        }).m_252987_(12, 80, half, 20).m_253136_());
        category = m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            filters.cycleCategory(); offset = 0; refresh();
        }).m_252987_(14 + half, 80, half, 20).m_253136_());
        faction.m_257544_(Tooltip.m_257550_(Component.m_237113_("Cycle through factions, then All.")));
        category.m_257544_(Tooltip.m_257550_(Component.m_237113_("Cycle through recruitment categories, then All.")));
        // Rows take (height − 146) / 24, at least one, starting below the search box and the
        // filter buttons.
        for (int i = 0; i < Math.max(1, (this.f_96544_ - 146) / 24); i++) {
            int row = i;
            rows.add(m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
                int index = offset + row;
                // Only the consumer is called; this screen does not change the shown screen
                // itself.
                if (index < filtered.size()) selected.accept(filtered.get(index).template());
            }).m_252987_(12, 106 + i * 24, listWidth - 20, 20).m_253136_()));
        }
        m_142416_(new DragScrollBar(listWidth - 4, 106, rows.size() * 24,
                () -> filtered.size(), () -> rows.size(), () -> offset, value -> { offset = value; refresh(); }));
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> m_7379_()).m_252987_(12, this.f_96544_ - 28, 72, 20).m_253136_());
        refresh();
    }

    private void refresh() {
        String s = new String[]{"Saved", "Trash", "Spawn rules"}[this.source];
        // A choice is listed only when its source label equals the active tab's label and the
        // filters accept its template.
        filtered = choices.stream().filter(c -> c.source().equals(s) && filters.matches(c.template())).toList();
        offset = Math.max(0, Math.min(offset, Math.max(0, filtered.size() - rows.size())));
        if (faction != null) faction.m_93666_(Component.m_237113_(filters.factionLabel()));
        if (category != null) category.m_93666_(Component.m_237113_(filters.categoryLabel()));
        for (int i = 0; i < rows.size(); i++) {
            Button b = rows.get(i); b.f_93624_ = offset + i < filtered.size();
            if (!b.f_93624_) continue;
            NaturalNetwork.Choice c = filtered.get(offset + i);
            // The label adds the category name after a dot separator and is cut to listWidth − 32
            // pixels to fit the row.
            b.m_93666_(Component.m_237113_(this.f_96547_.m_92834_(
                    c.label() + " \u00b7 " + LibraryFilters.categoryLabel(c.template().category()), listWidth - 32)));
        }
    }

    @Override public boolean m_6050_(double x, double y, double delta) {
        // Only scroll the list when the cursor is over it
        if (x >= listWidth || y < 106 || y >= this.f_96544_ - 30) return super.m_6050_(x, y, delta);
        // Inside the list area a positive delta moves up one row and any other delta down one,
        // with refresh clamping the offset.
        offset += delta > 0 ? -1 : 1; refresh(); return true;
    }

    /**
     * m_94120_ is called on each EditBox among the children whenever m_86600_ runs.
     */
    @Override public void m_86600_() { for (GuiEventListener child : m_6702_()) if (child instanceof EditBox box) box.m_94120_(); }

    /**
     * Clears the preview's state when m_7861_ is called.
     */
    @Override public void m_7861_() { preview.clear(); }
    @Override public void m_7379_() { this.f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }
    @Override public void m_88315_(GuiGraphics g, int x, int y, float t) {
        this.m_280273_(g); g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFE5BC);
        super.m_88315_(g, x, y, t);
        UnitTemplate hovered = null;
        // The first flagged row under the cursor supplies the hovered template; when there is none
        // it stays null and is still passed to the preview.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).f_93624_ && rows.get(i).m_5953_(x, y)
                && offset + i < filtered.size()) { hovered = filtered.get(offset + i).template(); break; }
        // The preview panel starts 12 pixels right of the list at the search box's height and is
        // at least 90 pixels tall.
        preview.render(g, hovered, listWidth + 12, 55, this.f_96543_ - listWidth - 24, Math.max(90, this.f_96544_ - 91), x, y);
        if (filtered.isEmpty()) g.m_280056_(this.f_96547_, "No units match these filters", 12, 110, 0xB6C9D5, false);
    }
}
