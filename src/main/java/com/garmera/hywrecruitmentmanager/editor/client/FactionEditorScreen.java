/*
 * Creates, renames and deletes factions on the server through a working id and name pair. Two edit
 * boxes write to that pair, and the picker fills it from the current catalog. Save and delete send
 * requests through EditorNetwork tagged with the catalog revision, then set pending. pending keeps
 * both action buttons disabled until feedback arrives. catalogUpdated swaps in a new snapshot and
 * forwards it to the parent unit editor, and each state change re-runs layout so the controls show
 * the current values.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.FactionDefinition;
import com.garmera.hywrecruitmentmanager.editor.network.EditorNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/** Creates, renames, and removes factions. */
public final class FactionEditorScreen extends Screen {
    private final UnitEditorScreen parent;
    /**
     * Replaced by catalogUpdated; its revision goes with every save or delete request.
     */
    private ClientEditor.Snapshot catalog;
    private String id = "", name = "",
            message = "Create a faction or select one to rename.";
    /**
     * Set only after a request is sent and cleared only by feedback.
     */
    private boolean pending;

    public FactionEditorScreen(UnitEditorScreen parent, ClientEditor.Snapshot catalog) {
        super(Component.m_237113_("Faction Manager"));
        this.parent = parent;
        this.catalog = catalog;
    }

    @Override
    protected void m_7856_() {
        int left = Math.max(12, f_96543_ / 2 - 130), width = Math.min(260, f_96543_ - 24);
        // Clears the pair, then re-lays out so both boxes show empty.
        m_142416_(Button.m_253074_(Component.m_237113_("New faction"), button -> { id = ""; name = ""; m_232761_(); })
                .m_252987_(left, 34, width / 2 - 2, 20).m_253136_());
        // The picker stores the chosen id and resolves its translated name. If the id is not
        // found, the name falls back to the id itself.
        m_142416_(Button.m_253074_(Component.m_237113_("Choose faction"), button -> f_96541_.m_91152_(new ListPickerScreen(
                this, "Choose faction", catalog.factions().stream()
                .map(faction -> new ListPickerScreen.Choice(faction.id(),
                        I18n.m_118938_(faction.name())))
                .toList(), value -> { id = value; name = catalog.factions().stream()
                        .filter(faction -> faction.id().equals(id))
                        .map(faction -> I18n.m_118938_(faction.name()))
                        .findFirst().orElse(id); })))
                .m_252987_(left + width / 2 + 2, 34, width / 2 - 2, 20).m_253136_());
        EditBox idBox = m_142416_(new EditBox(f_96547_, left, 77, width, 20, Component.m_237113_("Faction ID")));
        // The boxes write straight to the fields without a re-layout, so the delete button's
        // enabled state is computed from id as it stood at the last layout.
        idBox.m_94199_(64); idBox.m_94144_(id); idBox.m_94151_(value -> id = value);
        EditBox nameBox = m_142416_(new EditBox(f_96547_, left, 121, width, 20, Component.m_237113_("Display name")));
        nameBox.m_94199_(128); nameBox.m_94144_(name); nameBox.m_94151_(value -> name = value);
        Button delete = m_142416_(Button.m_253074_(Component.m_237113_("Delete faction"), button ->
                f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
                    // This returns to this screen whether or not the user confirmed.
                    f_96541_.m_91152_(this);
                    if (confirmed) { EditorNetwork.deleteFaction(catalog.revision(), id); pending = true; message = "Deleting faction and its recruitment definitions…"; m_232761_(); }
                }, Component.m_237113_("Delete faction?"), Component.m_237113_("Delete this faction and all its unit definitions, including native HYW entries. Living troops and paid orders remain.")))).m_252987_(left, 157, width, 20).m_253136_());
        // Delete is enabled only when edits are allowed, no request is pending and id names an
        // existing faction.
        delete.f_93623_ = catalog.mayEdit() && !pending && catalog.factions().stream().anyMatch(faction -> faction.id().equals(id));
        Button save = m_142416_(Button.m_253074_(Component.m_237113_(pending ? "Waiting…" : "Save faction"),
                button -> { try { EditorNetwork.saveFaction(catalog.revision(), new FactionDefinition(id, name)); pending = true; message = "Validating on server…"; } catch (RuntimeException invalid) { message = invalid.getMessage(); } m_232761_(); })
                .m_252987_(left, f_96544_ - 34, width / 2 - 2, 20).m_253136_());
        save.f_93623_ = catalog.mayEdit() && !pending;
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> m_7379_())
                .m_252987_(left + width / 2 + 2, f_96544_ - 34, width / 2 - 2, 20).m_253136_());
    }

    /**
     * Keeps the parent's catalog in step with this screen's.
     */
    public void catalogUpdated(ClientEditor.Snapshot snapshot) { catalog = snapshot; parent.catalogUpdated(snapshot); m_232761_(); }

    /**
     * Clearing pending here re-enables the save button on the following layout.
     */
    public void feedback(boolean success, String text) { pending = false; message = text; m_232761_(); }

    @Override public void m_7379_() { f_96541_.m_91152_(parent); }

    @Override public boolean m_7043_() { return false; }

    @Override public void m_86600_() { for (GuiEventListener child : m_6702_()) if (child instanceof EditBox field) field.m_94120_(); }

    @Override public void m_88315_(GuiGraphics graphics, int mx, int my, float partial) {
        m_280273_(graphics); graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFE5BC);
        // left repeats the layout's calculation, so the labels line up above the boxes at y 77 and
        // 121.
        int left = Math.max(12, f_96543_ / 2 - 130); graphics.m_280056_(f_96547_, "Faction ID", left, 64, 0xC4CBD3, false);
        graphics.m_280056_(f_96547_, "Display name", left, 108, 0xC4CBD3, false);
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(message, f_96543_ - 24), 12, f_96544_ - 52, 0xB6C9D5, false);
        super.m_88315_(graphics, mx, my, partial);
    }
}
