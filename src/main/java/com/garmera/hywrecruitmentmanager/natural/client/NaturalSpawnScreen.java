/*
 * Lists the natural spawn rules from the current snapshot, filtered by name and sorted, as one
 * button row each. Clicking a row opens NaturalRuleScreen for that rule, and the new-rule button
 * goes through NaturalTemplatePicker first, building a rule from NaturalSpawnRule.defaults of the
 * chosen template. update swaps in a newer snapshot pushed from elsewhere and rebuilds the widgets
 * only while this screen is the one shown. Refresh asks NaturalNetwork for fresh data, and leaving
 * the screen calls ClientNaturalSpawns.close before handing control back to the parent.
 */
package com.garmera.hywrecruitmentmanager.natural.client;

import com.garmera.hywrecruitmentmanager.editor.client.DragScrollBar;
import com.garmera.hywrecruitmentmanager.natural.NaturalNetwork;
import com.garmera.hywrecruitmentmanager.natural.NaturalSpawnRule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class NaturalSpawnScreen extends Screen {
    private final Screen parent;
    /**
     * Not final: update replaces it, and every child screen opened afterwards receives the
     * replacement.
     */
    private ClientNaturalSpawns.Snapshot snapshot;
    private final List<Button> rows = new ArrayList<>();
    private List<NaturalSpawnRule> filtered = List.of();
    private String query = "";
    private int offset;
    /**
     * Drawn above the bottom buttons and clipped to the screen width; it is public so outside code
     * can change the notice.
     */
    public String message = "Rules apply to future spawns. Existing armies keep their settings.";

    public NaturalSpawnScreen(Screen parent, ClientNaturalSpawns.Snapshot snapshot) {
        super(Component.m_237113_("Natural Spawning")); this.parent = parent; this.snapshot = snapshot;
    }

    public void update(ClientNaturalSpawns.Snapshot next) {
        snapshot = next; message = "Natural spawns updated by another editor.";
        // The rebuild runs only when a client is set and its current screen is this one. If a
        // child screen is showing, the new snapshot waits until this screen builds its widgets
        // again.
        if (this.f_96541_ != null && this.f_96541_.f_91080_ == this) this.m_232761_();
    }

    @Override
    protected void m_7856_() {
        rows.clear();
        // The button is switched on only when the snapshot offers at least one template choice.
        // The picker gets this screen as its parent, so backing out of it returns here.
        m_142416_(Button.m_253074_(Component.m_237113_("New rule / group"), b -> this.f_96541_.m_91152_(
                new NaturalTemplatePicker(this, snapshot.choices(),
                        t -> this.f_96541_.m_91152_(new NaturalRuleScreen(this, snapshot,
                                NaturalSpawnRule.defaults(t)))))
        ).m_252987_(12, 30, 132, 20).m_253136_()).f_93623_ = !snapshot.choices().isEmpty();
        EditBox search = m_142416_(new EditBox(this.f_96547_, 150, 30, this.f_96543_ - 162, 20, Component.m_237113_("Search spawn rules")));
        search.m_94144_(query); search.m_94151_(v -> { query = v; offset = 0; refresh(); });
        // Rows take (height − 118) / 24, at least one; the extra height over the other pickers
        // leaves room for the message line.
        for (int i = 0; i < Math.max(1, (this.f_96544_ - 118) / 24); i++) {
            int row = i;
            rows.add(m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
                int index = offset + row;
                // The snapshot captured at click time is handed to the rule screen together with
                // the rule.
                if (index < filtered.size()) this.f_96541_.m_91152_(new NaturalRuleScreen(this, snapshot, filtered.get(index)));
            }).m_252987_(12, 58 + i * 24, this.f_96543_ - 36, 20).m_253136_()));
        }
        m_142416_(new DragScrollBar(this.f_96543_ - 20, 58, rows.size() * 24, () -> filtered.size(),
                () -> rows.size(), () -> offset, v -> { offset = v; refresh(); }));
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> m_7379_()).m_252987_(12, this.f_96544_ - 28, 72, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), b -> NaturalNetwork.request())
                .m_252987_(this.f_96543_ - 90, this.f_96544_ - 28, 78, 20).m_253136_());
        refresh();
    }

    private void refresh() {
        // Sorting ignores case on the name and breaks ties by id, so rules with equal names keep a
        // stable order between refreshes.
        filtered = snapshot.rules().stream()
                .filter(r -> r.name().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                .sorted(Comparator.comparing(NaturalSpawnRule::name,
                        String.CASE_INSENSITIVE_ORDER).thenComparing(NaturalSpawnRule::id))
                .toList();
        // The clamp keeps the last page full: with 30 rules and 8 rows the offset stays within
        // 0–22.
        offset = Math.max(0, Math.min(offset, Math.max(0, filtered.size() - rows.size())));
        for (int i = 0; i < rows.size(); i++) {
            Button b = rows.get(i); b.f_93624_ = offset + i < filtered.size();
            if (!b.f_93624_) continue;
            NaturalSpawnRule r = filtered.get(offset + i);
            // An enabled rule named "Bandits" with 3 members reads "On  |  Bandits  |  3 member
            // types".
            b.m_93666_(Component.m_237113_((r.enabled() ? "On  |  " : "Off  |  ") + r.name() + "  |  "
                    + r.members().size() + " member types"));
            // The tooltip shows name, dimension and id on separate lines, which is where rules
            // with the same name can be told apart.
            b.m_257544_(Tooltip.m_257550_(Component.m_237113_(r.name() + "\n" + r.dimension() + "\n" + r.id())));
        }
    }

    @Override public boolean m_6050_(double x, double y, double delta) { offset += delta > 0 ? -1 : 1; refresh(); return true; }
    /**
     * Both Back and this method end here, so ClientNaturalSpawns.close runs on every exit to the
     * parent, but not when a child screen opens.
     */
    @Override public void m_7379_() { ClientNaturalSpawns.close(); this.f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }
    @Override public void m_88315_(GuiGraphics g, int x, int y, float t) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 11, 0xFFE5BC);
        // The message is cut to the screen width minus 24 pixels before drawing, so long notices
        // never run off the edge.
        g.m_280488_(this.f_96547_, this.f_96547_.m_92834_(message, this.f_96543_ - 24), 12, this.f_96544_ - 48, 0xCCCCCC);
        super.m_88315_(g, x, y, t);
    }
}
