/*
 * Lists deleted unit definitions from a client catalog snapshot, lets the user filter them and
 * tick entries, and sends batch restore or permanent delete requests. Filtering combines the
 * purpose buttons with a LibraryFilters instance fed by the search box and the faction and
 * category buttons, and filtered() recomputes the list on demand from catalog.trash(). Ticks are
 * held by key in checked, so they survive paging and filter changes, and refresh() pushes the
 * current list, offset and ticks into a fixed set of row buttons. A request sets pending until
 * feedback() arrives, and catalogUpdated() swaps in the new snapshot and drops keys no longer in
 * the trash.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.TemplatePurpose;
import com.garmera.hywrecruitmentmanager.editor.data.TrashedUnit;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.network.EditorNetwork;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/** Batch restore and permanent purge of deleted unit definitions. */
public final class TrashScreen extends Screen {
    private final UnitEditorScreen parent;
    /**
     * checked keeps keys in insertion order, which becomes the order of the key list sent with a
     * request; offset is the index of the filtered entry shown in the top row.
     */
    private ClientEditor.Snapshot catalog; private String query = ""; private String message =
            "Select deleted units to restore or permanently delete their definitions."; private final Set<String> checked =
            new LinkedHashSet<>(); private int offset; private boolean pending; private TemplatePurpose purpose;
    /**
     * rows and checks are parallel lists: slot i of each belongs to the same visible list
     * position.
     */
    private final List<Button> rows = new ArrayList<>(); private final List<Button> checks = new ArrayList<>();
    private Button restore, purge, selectAll, clear, faction, category; private final LibraryFilters filters =
            new LibraryFilters();
    private final LibraryHoverPreview preview = new LibraryHoverPreview();
    /**
     * previewKey records which entry hoveredTemplate was built for, so the preview lookup runs
     * only when the hovered entry changes.
     */
    private int listWidth; private String previewKey; private UnitTemplate hoveredTemplate;
    /**
     * Y of the first list row; shown(), row placement, the scroll bar and the wheel-scroll area
     * all measure from it.
     */
    private static final int LIST_TOP = 136;
    public TrashScreen(UnitEditorScreen parent, ClientEditor.Snapshot catalog) {
        super(Component.m_237113_("Recycle Bin")); this.parent = parent; this.catalog = catalog; }

    /**
     * Entries without a template always pass the purpose filter, since there is nothing to call
     * usedFor on, and are matched on their raw name, key, faction, native category and unit type
     * instead.
     */
    private List<TrashedUnit> filtered() { return catalog.trash().stream().filter(row -> purpose == null
            || row.template() == null || row.template().usedFor(purpose))
            .filter(row -> row.template() != null ? filters.matches(row.template())
                    : filters.matches(row.name(), row.key(), row.faction(), nativeCategory(row),
                            row.source().unitTypeId())).toList(); }
    /**
     * Returns null instead of throwing when the stored category id cannot be resolved, so
     * filtering and labels still work for such rows.
     */
    private static UnitCategory nativeCategory(TrashedUnit row) {
        try { return UnitCategory.fromId(row.source().category()); }
        catch (RuntimeException unavailable) { return null; }
    }

    /**
     * Rows that fit between LIST_TOP and the 74 pixels kept free at the bottom, 24 pixels each; a
     * height of 400 gives (400 - 136 - 74) / 24 = 7, never fewer than 1.
     */
    private int shown() { return Math.max(1, (this.f_96544_ - LIST_TOP - 74) / 24); }

    /**
     * Both slot lists are emptied first because this runs again on every rebuild, and they must
     * hold only the widgets added below.
     */
    @Override protected void m_7856_() { rows.clear(); checks.clear();
        // The list takes three fifths of the width minus 8, at least 150; width 480 gives 280, and
        // the rest goes to the hover preview.
        listWidth = Math.max(150, this.f_96543_ * 3 / 5 - 8);
        int filterWidth = (this.f_96543_ - 32) / 4;
        // Slot 0 is All (null purpose); slots 1 to 3 take the first three TemplatePurpose
        // constants in declaration order.
        for (int i = 0; i < 4; i++) { TemplatePurpose p = i == 0 ? null : TemplatePurpose.values()[i - 1];
            Button b = this.m_142416_(Button.m_253074_(Component.m_237113_(p == null ? "All" : p.label), v ->
                    { purpose = p; offset = 0; m_232761_(); }).m_252987_(16 + i * filterWidth,
                    32, filterWidth - 2, 20).m_253136_());
            // The button for the current purpose is inactive so it reads as selected; a click
            // resets offset and rebuilds so these states are recomputed.
            b.f_93623_ = purpose != p; }
        EditBox search = this.m_142416_(new EditBox(this.f_96547_, 16, 58,
                listWidth - 16, 20,
                Component.m_237113_("Search deleted units")));
        // Refilling with query keeps the typed text across rebuilds; each edit also returns the
        // list to its first row.
        search.m_94199_(160); search.m_257771_(Component.m_237113_("Search name or mob ID…"));
        search.m_94144_(query); search.m_94151_(value -> { query = value; filters.query(value);
            offset = 0; refresh(); });
        int half = (listWidth - 18) / 2;
        // The faction cycle is offered every faction in the whole trash, not only those of the
        // filtered entries.
        faction = this.m_142416_(Button.m_253074_(Component.m_237119_(), press -> { filters.cycleFaction(
                catalog.trash().stream().map(TrashedUnit::faction).toList()); offset = 0; refresh(); })
                .m_252987_(16, 83, half, 20).m_253136_());
        category = this.m_142416_(Button.m_253074_(Component.m_237119_(), press -> { filters.cycleCategory();
            offset = 0; refresh(); }).m_252987_(18 + half, 83, half, 20).m_253136_());
        faction.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "Filter by faction. Click through available factions, then All.")));
        category.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "Filter by recruitment type. Click through Melee, Ranged, Siege, Worker, Special, Generic, then All.")));
        // Ticks every filtered entry, including those on other pages; already ticked keys stay
        // single because checked is a set.
        selectAll = this.m_142416_(Button.m_253074_(Component.m_237113_("Select all"), press -> { checked.addAll(
                filtered().stream().map(TrashedUnit::key).toList()); refresh(); })
                .m_252987_(16, 109, 82, 20).m_253136_());
        selectAll.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "Select all entries matching the current filters, including other pages. Selections are kept when filters change.")));
        clear = this.m_142416_(Button.m_253074_(Component.m_237113_("Clear"), press -> { checked.clear();
            refresh(); }).m_252987_(102, 109, listWidth - 118, 20)
                        .m_253136_()); clear.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "Clear all selected entries, including hidden pages and filters.")));
        // The checkbox and row button of one slot both call toggle with the slot index, which
        // toggle maps to an entry through offset.
        for (int i = 0; i < shown(); i++) { final int slot = i;
            checks.add(this.m_142416_(Button.m_253074_(Component.m_237119_(), press -> toggle(slot))
                    .m_252987_(16, LIST_TOP + i * 24, 20, 20).m_253136_()));
            rows.add(this.m_142416_(Button.m_253074_(Component.m_237119_(), press -> toggle(slot))
                    .m_252987_(40, LIST_TOP + i * 24, listWidth - 52, 20).m_253136_())); }
        // The scroll bar reads count, page size and offset through suppliers, so it tracks changes
        // without a rebuild, and writes new offsets through refresh, which clamps them.
        this.m_142416_(new DragScrollBar(listWidth - 7, LIST_TOP,
                Math.max(20, shown() * 24 - 4),
                () -> filtered().size(), this::shown, () -> offset, value -> { offset = value; refresh(); }));
        int w = (this.f_96543_ - 40) / 3;
        // The ticked keys and the catalog revision are copied at press time and sent together.
        restore = this.m_142416_(Button.m_253074_(Component.m_237113_("Restore selected"),
                        press -> submit(false, List.copyOf(checked), catalog.revision()))
                .m_252987_(16, this.f_96544_ - 30, w, 20).m_253136_());
        purge = this.m_142416_(Button.m_253074_(Component.m_237113_("Delete selected"), press ->
                confirmPurge()).m_252987_(20 + w, this.f_96544_ - 30, w, 20)
                        .m_253136_()); purge.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "Permanently delete the selected definitions from Trash. This cannot be undone.")));
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), press -> this.m_7379_())
                .m_252987_(24 + w * 2, this.f_96544_ - 30, w, 20)
                        .m_253136_()); refresh(); }

    /**
     * Ignored while a request is pending or editing is not allowed; a slot past the end of the
     * filtered list does nothing, otherwise the key at offset + slot flips between ticked and
     * unticked.
     */
    private void toggle(int slot) { if (pending || !catalog.mayEdit()) return; var entries = filtered();
        if (offset + slot < entries.size()) { String key = entries.get(offset + slot).key();
            if (!checked.remove(key)) checked.add(key); } refresh(); }

    /**
     * Keys and revision are captured before the dialog opens, so a yes sends exactly what the
     * dialog counted even if the catalog changes meanwhile; either answer returns to this screen
     * first.
     */
    private void confirmPurge() { List<String> keys = List.copyOf(checked); long revision = catalog.revision();
        this.f_96541_.m_91152_(new ConfirmScreen(yes -> { this.f_96541_.m_91152_(this);
            if (yes) submit(true, keys, revision); }, Component.m_237113_("Permanently delete " +
                keys.size() + " entries?"), Component.m_237113_("The selected definitions will be removed from "
                        + "Trash and cannot be restored. Living troops and paid orders remain unchanged."))); }

    /**
     * Clamps offset to 0 .. size - shown; with 10 entries and 7 rows the last valid offset is 3,
     * and with fewer entries than rows it is 0.
     */
    private void refresh() { var entries = filtered(); offset = Math.max(0, Math.min(offset,
            Math.max(0, entries.size() - shown())));
        if (faction != null) faction.m_93666_(Component.m_237113_(filters.factionLabel()));
        if (category != null) category.m_93666_(Component.m_237113_(filters.categoryLabel()));
        // Rows past the end of the list are hidden with their checkbox; visible ones are enabled
        // only with edit permission and no pending request.
        for (int i = 0; i < this.rows.size(); i++) { var b = this.rows.get(i); b.f_93624_ = offset + i < entries.size();
            var check = checks.get(i); check.f_93624_ = b.f_93624_;
            check.f_93623_ = b.f_93623_ = catalog.mayEdit() && !pending;
            // Rows without a template fall back to the native category, which may be null; the
            // label is trimmed to the button width minus 12.
            if (b.f_93624_) { var row = entries.get(offset + i); String label = I18n.m_118938_(row.name()) + " · "
                    + LibraryFilters.categoryLabel(row.template() == null
                    ? nativeCategory(row) : row.template().category());
                check.m_93666_(Component.m_237113_(checked.contains(row.key()) ? "[x]" : "[ ]"));
                b.m_93666_(Component.m_237113_(this.f_96547_.m_92834_(label, b.m_5711_() - 12))); } }
        // Restore and delete need edit permission, no pending request and at least one ticked key;
        // their labels show how many are ticked.
        if (restore != null && purge != null) { restore.f_93623_ = purge.f_93623_ = catalog.mayEdit()
                && !pending && !checked.isEmpty();
            restore.m_93666_(Component.m_237113_("Restore (" + checked.size() + ")"));
            purge.m_93666_(Component.m_237113_("Delete (" + checked.size() + ")")); }
        if (selectAll != null) selectAll.f_93623_ = catalog.mayEdit() && !pending && !entries.isEmpty();
        // Clear ignores edit permission and needs only a selection and no pending request.
        if (clear != null) clear.f_93623_ = !pending && !checked.isEmpty(); }

    /**
     * Sends nothing for an empty key list, while pending, or without edit permission; pending
     * stays set, keeping the controls disabled, until feedback() clears it.
     */
    private void submit(boolean purge, List<String> keys, long revision) { if (pending || !catalog.mayEdit()
            || keys.isEmpty()) return; pending = true; message = "Saving " + keys.size() + " selected entries…";
        if (purge) EditorNetwork.purgeTrashMany(revision, keys); else EditorNetwork.restoreTrashMany(revision, keys);
        m_232761_(); }

    /**
     * Drops the cached hover preview, which may describe an old template, and keeps only ticked
     * keys still present in the new trash before handing the snapshot to the parent.
     */
    public void catalogUpdated(ClientEditor.Snapshot value) { previewKey = null; hoveredTemplate = null;
        preview.clear(); catalog = value;
        checked.retainAll(value.trash().stream().map(TrashedUnit::key).toList()); parent.catalogUpdated(value);
        m_232761_(); }
    public void feedback(boolean success, String text) { pending = false; message = text; m_232761_(); }
    /**
     * Only the list area scrolls; elsewhere the event goes to the default handling. A positive
     * delta moves one row up, any other value one row down, and refresh clamps the result.
     */
    @Override public boolean m_6050_(double x, double y, double delta) { if (x >= listWidth || y < LIST_TOP
            || y >= this.f_96544_ - 64) return super.m_6050_(x, y, delta);
        offset += delta > 0 ? -1 : 1; refresh(); return true; }
    @Override public void m_86600_() { for (GuiEventListener child : this.m_6702_()) if (child instanceof
            EditBox field) field.m_94120_(); }
    /**
     * Returns to the editor screen that opened this one.
     */
    @Override public void m_7379_() { this.f_96541_.m_91152_(parent); }
    @Override public void m_7861_() { previewKey = null; hoveredTemplate = null; preview.clear(); }
    @Override public boolean m_7043_() { return false; }
    @Override public void m_88315_(GuiGraphics graphics, int x, int y, float partial) {
        this.m_280273_(graphics); graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2,
                12, 0xFFE5BC);
        if (filtered().isEmpty()) graphics.m_280056_(this.f_96547_, "No deleted units match these filters",
                16, LIST_TOP + 4, 0xB6C9D5, false); graphics.m_280056_(this.f_96547_,
                        this.f_96547_.m_92834_(message, this.f_96543_ - 32),
                        16, this.f_96544_ - 48, 0xB6C9D5,
                        false); super.m_88315_(graphics, x, y, partial);
        // Finds the visible row under the cursor and maps its slot back to the filtered entry
        // through offset.
        var entries = filtered(); TrashedUnit hovered = null; for (int i = 0; i < this.rows.size(); i++)
            if (this.rows.get(i).f_93624_ && this.rows.get(i).m_5953_(x, y)
                    && offset + i < entries.size()) { hovered = entries.get(offset + i); break; }
        String key = hovered == null ? null : hovered.key();
        if (!Objects.equals(previewKey, key)) { previewKey = key;
            hoveredTemplate = hovered == null ? null : LibraryHoverPreview.trashed(hovered, catalog); }
        preview.render(graphics, hoveredTemplate, listWidth + 7, 58,
                this.f_96543_ - listWidth - 19,
                Math.max(90, this.f_96544_ - 122), x, y);
        // When an entry is hovered but no template could be built for it, a notice is drawn in the
        // preview area instead.
        if (hovered != null && hoveredTemplate == null) graphics.m_280554_(this.f_96547_, Component.m_237113_(
                "Native definition unavailable. Restore it to inspect the original HYW configuration."),
                listWidth + 14, 91, this.f_96543_ - listWidth - 33, 0xC4AF83); } }
