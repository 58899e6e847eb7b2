/*
 * Lets the user choose a subset of a fixed list of strings (labelled as biomes) through a search
 * box and a scrolling list of toggle rows. The selection set is seeded from the initial JsonArray
 * and is a field, so it survives every rebuild of the widgets, as do the query and the offset.
 * refresh recomputes the filtered view, clamps the offset and relabels the rows after every
 * search, toggle or scroll. Done hands a fresh JsonArray of the selection to the saved consumer,
 * while Cancel leaves the consumer uncalled.
 */
package com.garmera.hywrecruitmentmanager.natural.client;

import com.google.gson.JsonArray;
import com.garmera.hywrecruitmentmanager.editor.client.DragScrollBar;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class NaturalSetPicker extends Screen {
    private final Screen parent;
    private final List<String> values;
    private final Consumer<JsonArray> saved;
    /**
     * Insertion order is kept, so Done writes ids with the initial ones first and later picks in
     * click order; duplicates in the initial array collapse to one.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private List<String> filtered;
    private final List<Button> rows = new ArrayList<>();
    private String query = "";
    private int offset;

    NaturalSetPicker(Screen parent, String title, List<String> values, JsonArray initial, Consumer<JsonArray> saved) {
        super(Component.m_237113_(title));
        this.parent = parent;
        this.values = values;
        this.saved = saved;
        // Each element of initial is read with getAsString, so the array is expected to hold plain
        // string values.
        initial.forEach(v -> selected.add(v.getAsString()));
    }

    @Override
    protected void m_7856_() {
        // Buttons are created anew on each call, so the old row list is dropped first; otherwise
        // row indexes would point at stale buttons.
        rows.clear();
        EditBox search = m_142416_(new EditBox(this.f_96547_, 12, 30, this.f_96543_ - 120, 20, Component.m_237113_("Search biomes")));
        search.m_94144_(query);
        // A new query restarts the list at its top row.
        search.m_94151_(v -> { query = v; offset = 0; refresh(); });
        // An empty selection means every biome
        m_142416_(Button.m_253074_(Component.m_237113_("All biomes"), b -> { selected.clear(); refresh(); })
                .m_252987_(this.f_96543_ - 102, 30, 90, 20).m_253136_());

        // Row count is (height − 100) / 24, at least one; a height of 340 gives 10 rows at y = 58,
        // 82, … 274.
        for (int i = 0; i < Math.max(1, (this.f_96544_ - 100) / 24); i++) {
            int row = i;
            rows.add(m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
                int index = offset + row;
                // Rows past the end of the filtered list ignore clicks.
                if (index >= filtered.size()) return;
                String id = filtered.get(index);
                // remove returns false when the id was absent, so this single line toggles it
                // either way.
                if (!selected.remove(id)) selected.add(id);
                refresh();
            }).m_252987_(12, 58 + i * 24, this.f_96543_ - 36, 20).m_253136_()));
        }

        // The scroll bar reads sizes and offset through suppliers, so it always sees the values
        // from the latest refresh.
        m_142416_(new DragScrollBar(this.f_96543_ - 20, 58, rows.size() * 24,
                () -> filtered.size(), () -> rows.size(), () -> offset,
                value -> { offset = value; refresh(); }));
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> {
            JsonArray out = new JsonArray();
            selected.forEach(out::add);
            saved.accept(out);
            m_7379_();
        }).m_252987_(this.f_96543_ - 82, this.f_96544_ - 28, 70, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> m_7379_())
                .m_252987_(12, this.f_96544_ - 28, 70, 20).m_253136_());
        refresh();
    }

    private void refresh() {
        // This is a case-insensitive substring match using Locale.ROOT, and an empty query keeps
        // every value in its original order.
        filtered = values.stream().filter(v -> v.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))).toList();
        // The offset is clamped to 0…filtered − rows: with 25 matches and 10 rows it stays within
        // 0–15, and with fewer matches than rows it is 0.
        offset = Math.max(0, Math.min(offset, Math.max(0, filtered.size() - rows.size())));
        for (int i = 0; i < rows.size(); i++) {
            Button b = rows.get(i);
            // Only rows whose index falls inside the filtered list are flagged and relabelled, so
            // trailing rows are left unlabelled.
            b.f_93624_ = i + offset < filtered.size();
            if (b.f_93624_) b.m_93666_(Component.m_237113_((selected.contains(filtered.get(i + offset)) ? "[x] " : "[ ] ")
                    + filtered.get(i + offset)));
        }
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // A positive delta moves up one row and any other delta moves down one; refresh then
        // clamps the result.
        offset += delta > 0 ? -1 : 1; refresh(); return true;
    }

    @Override
    public void m_7379_() { this.f_96541_.m_91152_(parent); }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_88315_(GuiGraphics g, int x, int y, float partialTick) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFE5BC);
        super.m_88315_(g, x, y, partialTick);
    }
}
