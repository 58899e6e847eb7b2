/*
 * Edits a JsonObject that maps team ids to a relation word, where a missing key means INHERIT.
 * Changes go to a deep copy, and Done replaces the contents of the caller's object in place with
 * that copy, so anyone holding the same object sees the result; Cancel discards the copy. Known
 * teams are listed together with any ids already in the values but absent from the team map, so
 * stale entries can still be reset. Each row click cycles one team's relation, then refresh
 * relabels the rows.
 */
package com.garmera.hywrecruitmentmanager.natural.client;

import com.google.gson.JsonObject;
import com.garmera.hywrecruitmentmanager.editor.client.DragScrollBar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class NaturalTeamScreen extends Screen {
    private final Screen parent;
    private final Map<String, String> choices;
    /**
     * target is the caller's object and is written only by Done; edited holds the pending state
     * that rows display and change.
     */
    private final JsonObject target, edited;
    private final List<Button> rows = new ArrayList<>();
    private List<String> filtered = List.of();
    private String query = "";
    private int offset;

    NaturalTeamScreen(Screen parent, Map<String, String> teams, JsonObject values) {
        super(Component.m_237113_("Team Relationships"));
        this.parent = parent; choices = new LinkedHashMap<>(teams);
        // putIfAbsent keeps the label of teams that are present and adds a marked label only for
        // ids that exist solely in the stored values.
        for (String id : values.keySet()) choices.putIfAbsent(id, id + " (not currently present)");
        target = values; edited = values.deepCopy();
    }

    @Override
    protected void m_7856_() {
        rows.clear();
        EditBox search = m_142416_(new EditBox(this.f_96547_, 12, 30, this.f_96543_ - 24, 20,
                Component.m_237113_("Search teams")));
        search.m_94144_(query); search.m_94151_(v -> { query = v; offset = 0; refresh(); });
        // Rows take (height − 104) / 24, at least one.
        for (int i = 0; i < Math.max(1, (this.f_96544_ - 104) / 24); i++) {
            int row = i;
            rows.add(m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
                int index = offset + row; if (index >= filtered.size()) return;
                String id = filtered.get(index);
                // Cycle INHERIT -> FRIENDLY -> HOSTILE -> NEUTRAL -> INHERIT
                String next = switch (edited.has(id) ? edited.get(id).getAsString() : "INHERIT") {
                    case "INHERIT" -> "FRIENDLY"; case "FRIENDLY" -> "HOSTILE";
                    case "HOSTILE" -> "NEUTRAL"; default -> "INHERIT";
                };
                // INHERIT is stored only as the absence of the key, never as a literal value.
                if (next.equals("INHERIT")) edited.remove(id); else edited.addProperty(id, next); refresh();
            }).m_252987_(12, 58 + i * 24, this.f_96543_ - 36, 20).m_253136_()));
        }
        m_142416_(new DragScrollBar(this.f_96543_ - 20, 58, rows.size() * 24,
                () -> filtered.size(), () -> rows.size(), () -> offset, value -> { offset = value; refresh(); }));
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> {
            // The keys are copied first because removing entries while iterating the live key set
            // would fail. Clearing and refilling keeps the same object instead of replacing it.
            new ArrayList<>(target.keySet()).forEach(target::remove);
            edited.entrySet().forEach(e -> target.add(e.getKey(), e.getValue())); m_7379_();
        }).m_252987_(this.f_96543_ - 82, this.f_96544_ - 28, 70, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> m_7379_())
                .m_252987_(12, this.f_96544_ - 28, 70, 20).m_253136_());
        refresh();
    }

    private void refresh() {
        filtered = choices.keySet().stream()
                .filter(v -> (v + " " + choices.get(v)).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))).toList();
        offset = Math.max(0, Math.min(offset, Math.max(0, filtered.size() - rows.size())));
        for (int i = 0; i < rows.size(); i++) {
            Button b = rows.get(i); b.f_93624_ = i + offset < filtered.size();
            if (!b.f_93624_) continue;
            String id = filtered.get(i + offset);
            b.m_93666_(Component.m_237113_(choices.get(id) + " : "
                    + (edited.has(id) ? edited.get(id).getAsString() : "INHERIT")));
            b.m_257544_(Tooltip.m_257550_(Component.m_237113_(id)));
        }
    }

    @Override public boolean m_6050_(double x, double y, double delta) { offset += delta > 0 ? -1 : 1; refresh(); return true; }
    @Override public void m_7379_() { this.f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }
    @Override public void m_88315_(GuiGraphics g, int x, int y, float t) {
        this.m_280273_(g); g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFE5BC);
        // Drawn only when there are neither known teams nor stored ids to list.
        if (choices.isEmpty()) g.m_280653_(this.f_96547_, Component.m_237113_("Create a HYW or Minecraft team first."), this.f_96543_ / 2, 80, 0xCCCCCC);
        super.m_88315_(g, x, y, t);
    }
}
