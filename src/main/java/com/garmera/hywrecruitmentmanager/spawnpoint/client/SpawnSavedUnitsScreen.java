/*
 * Lets a player pick a saved unit definition, from a normal or a trash tab, for one slot of a
 * spawn point and sends that choice to the server. A static event handler adds a "Saved units"
 * button to EntitySelectionScreen, which opens this screen for the selector's parent spawn point
 * screen and slot index. choices() rebuilds the filtered, sorted list from the current
 * ClientEditor snapshot on every call, and refresh() maps a window of it, starting at offset, onto
 * a fixed set of row buttons. The confirm button sends the block position, slot, catalog revision,
 * selected key and tab, and reply() either returns to the parent or shows the server's message.
 */
package com.garmera.hywrecruitmentmanager.spawnpoint.client;

import com.garmera.hywrecruitmentmanager.editor.client.ClientEditor;
import com.garmera.hywrecruitmentmanager.editor.client.DragScrollBar;
import com.garmera.hywrecruitmentmanager.editor.client.LibraryFilters;
import com.garmera.hywrecruitmentmanager.editor.client.LibraryHoverPreview;
import com.garmera.hywrecruitmentmanager.editor.data.NativeSource;
import com.garmera.hywrecruitmentmanager.editor.data.TemplatePurpose;
import com.garmera.hywrecruitmentmanager.editor.data.TrashedUnit;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.network.EditorNetwork;
import com.garmera.hywrecruitmentmanager.mixin.SpawnEntitySelectionAccess;
import com.garmera.hywrecruitmentmanager.spawnpoint.SpawnPointNetwork;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.client.screen.EntitySelectionScreen;
import ydmsama.hundred_years_war.client.screen.SpawnPointScreen;
import ydmsama.hundred_years_war.main.spawn.SpawnPointScreenHandler;

/** Client tabbed list of normal/trashed saved definitions that a spawn point slot can use. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class SpawnSavedUnitsScreen extends Screen {
    /**
     * For normal entries deleted is null and template is set; trashed entries always carry
     * deleted, and their template may be null, so category() and entity() fall back to the trashed
     * source.
     */
    private record Choice(String key, String name, String faction, UnitTemplate template, TrashedUnit deleted) {
        UnitCategory category() {
            if (template != null) return template.category();
            // An unparseable category id gives null instead of an exception, so the entry still
            // lists and filters as having no category.
            try { return UnitCategory.fromId(deleted.source().category()); }
            catch (RuntimeException unavailable) { return null; }
        }
        String entity() { return template == null ? deleted.source().unitTypeId() : template.unit().entityType(); }
    }
    /**
     * trash picks the tab, pending blocks row clicks and confirm while a request is outstanding,
     * and offset is the index of the first listed choice.
     */
    private final SpawnPointScreen parent; private final int index; private boolean trash; private boolean pending; private int offset;
    private String query = "", selected, message = "Choose a saved definition. Spawn points summon it as a hostile unit.";
    private final List<Button> rows = new ArrayList<>(); private Button confirm, faction, category; private final LibraryFilters filters = new LibraryFilters(); private final LibraryHoverPreview preview = new LibraryHoverPreview();
    private int listWidth; private String previewKey; private UnitTemplate hoveredTemplate;
    /**
     * Compared by reference each tick, so any new snapshot object triggers a refresh.
     */
    private ClientEditor.Snapshot seen;

    public SpawnSavedUnitsScreen(SpawnPointScreen parent, int index) { super(Component.m_237113_("Saved units")); this.parent = parent; this.index = index; seen = ClientEditor.snapshot(); }

    @SubscribeEvent
    public static void init(ScreenEvent.Init.Post event) {
        // Only EntitySelectionScreen gets the button; other screens are ignored.
        if (!(event.getScreen() instanceof EntitySelectionScreen selector)) return;
        SpawnEntitySelectionAccess access = (SpawnEntitySelectionAccess) selector;
        event.addListener(Button.m_253074_(Component.m_237113_("Saved units"), b -> {
            // The catalog is requested before opening, and the tick check picks up a replaced
            // snapshot once one arrives.
            EditorNetwork.requestCatalog();
            Minecraft.m_91087_().m_91152_(new SpawnSavedUnitsScreen(access.hyrm$parent(), access.hyrm$index()));
        }).m_252987_(Math.max(4, selector.f_96543_ / 2 - 150), Math.max(4, selector.f_96544_ / 2 - 125), 100, 20).m_253136_());
    }

    private List<Choice> choices() {
        ClientEditor.Snapshot catalog = ClientEditor.snapshot();
        var choices = new LinkedHashMap<String, Choice>();
        // The trash tab keeps entries with no template or with a template used for FACTION.
        if (trash) catalog.trash().stream().filter(t -> t.template() == null || t.template().usedFor(TemplatePurpose.FACTION))
            .forEach(t -> choices.put(t.key(), new Choice(t.key(), I18n.m_118938_(t.name()), t.faction(), t.template(), t)));
        else {
            // Imports whose source equals any template's source are hidden, so an overriding
            // template replaces them.
            List<NativeSource> overridden = catalog.templates().stream().map(t -> t.source()).filter(Objects::nonNull).toList();
            catalog.imports().stream().filter(t -> !overridden.contains(t.source())).forEach(t -> choices.put(t.id(), new Choice(t.id(), I18n.m_118938_(t.name()), t.faction(), t, null)));
            // Templates go in after imports, so a template sharing an import's id overwrites it in
            // the map.
            catalog.templates().stream().filter(t -> t.usedFor(TemplatePurpose.FACTION)).forEach(t -> choices.put(t.id(), new Choice(t.id(), I18n.m_118938_(t.name()), t.faction(), t, null)));
        }
        // Sorting by name then key gives a stable order for equal names, which row index lookups
        // depend on.
        return choices.values().stream().filter(c -> filters.matches(c.name, c.key, c.faction, c.category(), c.entity())).sorted(Comparator.comparing(Choice::name).thenComparing(Choice::key)).toList();
    }
    /**
     * Rows that fit below the header: a height of 360 gives (360 - 180) / 24 = 7, and never fewer
     * than 1.
     */
    private int shown() { return Math.max(1, (f_96544_ - 180) / 24); }

    @Override protected void m_7856_() {
        // A width of 427 gives 427 * 3 / 5 - 8 = 248, and never less than 120.
        rows.clear(); listWidth = Math.max(120, f_96543_ * 3 / 5 - 8);
        m_142416_(Button.m_253074_(Component.m_237113_(trash ? "Normal units" : "[Normal units]"), b -> tab(false)).m_252987_(16, 32, 120, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(trash ? "[Trash units]" : "Trash units"), b -> tab(true)).m_252987_(142, 32, 120, 20).m_253136_());
        // Typing resets offset so the new filtered list starts at its top.
        EditBox search = m_142416_(new EditBox(f_96547_, 16, 60, listWidth - 16, 20, Component.m_237113_("Search saved units"))); search.m_94144_(query); search.m_94151_(v -> { query = v; filters.query(v); offset = 0; refresh(); });
        // With listWidth 248, half is 115 and the category button starts at 18 + 115 = 133.
        int half = (listWidth - 18) / 2;
        // Factions are gathered from all three lists whatever the tab, duplicates included, and
        // handed to cycleFaction.
        faction = m_142416_(Button.m_253074_(Component.m_237119_(), b -> { ClientEditor.Snapshot catalog = ClientEditor.snapshot(); var factions = new ArrayList<String>(); catalog.templates().forEach(t -> factions.add(t.faction())); catalog.imports().forEach(t -> factions.add(t.faction())); catalog.trash().forEach(t -> factions.add(t.faction())); filters.cycleFaction(factions); offset = 0; refresh(); }).m_252987_(16, 85, half, 20).m_253136_());
        category = m_142416_(Button.m_253074_(Component.m_237119_(), b -> { filters.cycleCategory(); offset = 0; refresh(); }).m_252987_(18 + half, 85, half, 20).m_253136_());
        faction.m_257544_(Tooltip.m_257550_(Component.m_237113_("Cycle through factions, then All."))); category.m_257544_(Tooltip.m_257550_(Component.m_237113_("Cycle through recruitment categories, then All.")));
        // Each row keeps its index and resolves it against a freshly built list; a click past the
        // end changes no selection.
        for (int i = 0; i < shown(); i++) { int row = i; rows.add(m_142416_(Button.m_253074_(Component.m_237119_(), b -> { List<Choice> list = choices(); if (offset + row < list.size()) selected = list.get(offset + row).key; refresh(); }).m_252987_(16, 112 + i * 24, listWidth - 28, 20).m_253136_())); }
        // The bar's height, shown() * 24 - 4, matches the stacked rows.
        m_142416_(new DragScrollBar(listWidth - 7, 112, shown() * 24 - 4, () -> choices().size(), this::shown, () -> offset, v -> { offset = v; refresh(); }));
        // The parent is cast to reach its SpawnPointScreenHandler for the block position; the
        // snapshot revision is sent alongside the selected key and tab.
        confirm = m_142416_(Button.m_253074_(Component.m_237113_("Use selected unit"), b -> { pending = true; message = "Saving…"; refresh(); SpawnPointNetwork.send(new SpawnPointNetwork.Request(((SpawnPointScreenHandler) (Object) ((AbstractContainerScreen<?>) parent).m_6262_()).getBlockPos(), index, ClientEditor.snapshot().revision(), selected, trash)); }).m_252987_(16, f_96544_ - 30, 160, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> m_7379_()).m_252987_(f_96543_ - 96, f_96544_ - 30, 80, 20).m_253136_());
        refresh();
    }
    /**
     * Switching tabs clears selection, scroll and hover preview before m_232761_ is called.
     */
    private void tab(boolean trash) { this.trash = trash; selected = null; offset = 0; previewKey = null; hoveredTemplate = null; preview.clear(); m_232761_(); }
    /**
     * offset is clamped to 0..size - shown: 10 choices with 7 rows allow at most 3. Rows with no
     * choice get f_93624_ false, labels are cut to listWidth - 44 pixels with "> " marking the
     * selection, and confirm is enabled only when not pending and the selected key is still in the
     * filtered list.
     */
    private void refresh() { List<Choice> list = choices(); offset = Math.max(0, Math.min(offset, Math.max(0, list.size() - shown()))); if (faction != null) faction.m_93666_(Component.m_237113_(filters.factionLabel())); if (category != null) category.m_93666_(Component.m_237113_(filters.categoryLabel())); for (int i = 0; i < rows.size(); i++) { Button row = rows.get(i); row.f_93624_ = offset + i < list.size(); if (row.f_93624_) { Choice c = list.get(offset + i); String label = c.name + " · " + LibraryFilters.categoryLabel(c.category()); row.m_93666_(Component.m_237113_((c.key.equals(selected) ? "> " : "") + f_96547_.m_92834_(label, listWidth - 44))); row.f_93623_ = !pending; } } if (confirm != null) confirm.f_93623_ = !pending && selected != null && list.stream().anyMatch(c -> c.key.equals(selected)); }
    /**
     * On failure the screen stays and refresh re-enables the rows.
     */
    public void reply(SpawnPointNetwork.Reply reply) { pending = false; message = reply.message(); if (reply.success()) f_96541_.m_91152_(parent); else refresh(); }
    /**
     * A new snapshot clears the cached hover preview, since its templates may have changed.
     */
    @Override public void m_86600_() { for (GuiEventListener child : m_6702_()) if (child instanceof EditBox box) box.m_94120_(); if (seen != ClientEditor.snapshot()) { seen = ClientEditor.snapshot(); previewKey = null; hoveredTemplate = null; preview.clear(); refresh(); } }
    /**
     * Only scrolls inside the list area, one row per event; refresh clamps offset back into range.
     */
    @Override public boolean m_6050_(double x, double y, double delta) { if (x < listWidth && y >= 112 && y < f_96544_ - 64) { offset += delta > 0 ? -1 : 1; refresh(); return true; } return super.m_6050_(x, y, delta); }
    @Override public boolean m_7043_() { return false; }
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    /**
     * Drops hover state so a reopened screen rebuilds its preview.
     */
    @Override public void m_7861_() { previewKey = null; hoveredTemplate = null; preview.clear(); }
    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // The status message is cut to the screen width minus 32 pixels.
        m_280273_(graphics); graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFE5BC); graphics.m_280056_(f_96547_, f_96547_.m_92834_(message, f_96543_ - 32), 16, f_96544_ - 48, 0xB6C9D5, false); super.m_88315_(graphics, mouseX, mouseY, partial);
        // The first row flagged shown that contains the mouse gives the hovered choice.
        List<Choice> list = choices(); Choice hovered = null; for (int i = 0; i < rows.size(); i++) if (rows.get(i).f_93624_ && rows.get(i).m_5953_(mouseX, mouseY) && offset + i < list.size()) { hovered = list.get(offset + i); break; }
        String key = hovered == null ? null : hovered.key;
        // The preview template is rebuilt only when the hovered key changes, so trashed entries
        // are not reconstructed every frame.
        if (!Objects.equals(key, previewKey)) { previewKey = key; hoveredTemplate = hovered == null ? null : hovered.template != null ? hovered.template : LibraryHoverPreview.trashed(hovered.deleted, ClientEditor.snapshot()); }
        // The preview fills the space right of the list and is at least 90 pixels tall.
        preview.render(graphics, hoveredTemplate, listWidth + 7, 60, f_96543_ - listWidth - 19, Math.max(90, f_96544_ - 124), mouseX, mouseY); if (list.isEmpty()) graphics.m_280056_(f_96547_, "No units match these filters", 16, 116, 0xB6C9D5, false);
    }
}
