/*
 * Collects a name, faction, level and health retention choices and a set of library purposes for
 * the unit in a scroll offer, then sends them with the offer's revision through
 * EditorNetwork.saveScroll. Each form row writes straight into a mutable field through its
 * callback. apply checks the input and sends once, and the pending flag blocks further sends until
 * feedback runs. On success feedback replaces this screen with a UnitEditorScreen built from the
 * current ClientEditor snapshot; on failure it rebuilds the form with the given text shown as an
 * error.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.TemplatePurpose;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.network.EditorNetwork;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScrollSaveSession;

import java.util.EnumSet;
import java.util.Set;

/**
 * Saves a scroll's unit as a new definition and asks what to retain. Saving
 * keeps the held scroll.
 */
public final class ScrollSaveScreen extends EditorFormScreen {
    private final UnitTemplate offer;
    /**
     * Not shown or edited; passed unchanged to saveScroll next to the chosen options.
     */
    private final long revision;
    private String name;
    private String faction;
    private boolean keepLevel = false;
    private boolean keepHealth = false;
    /**
     * True from a send that did not throw until feedback runs; while true apply returns at once,
     * so repeated clicks send a single request.
     */
    private boolean pending;
    /**
     * Starts with FACTION as the only purpose; apply rejects the set once every purpose has been
     * toggled off.
     */
    private final EnumSet<TemplatePurpose> purposes = EnumSet.of(TemplatePurpose.FACTION);

    public ScrollSaveScreen(UnitTemplate offer, long revision) {
        super(null, "Save Scroll Unit");
        this.offer = offer;
        this.revision = revision;
        this.name = offer.name();
        this.faction = offer.faction();
        this.message = "Creates a new saved definition. The held scroll is preserved.";
    }

    @Override
    protected void buildRows() {
        field("Name", name, "Name of the new saved unit.",
            96, true, v -> name = v);
        action("Faction", faction, "Choose the recruitment faction for the new definition.",
            () -> f_96541_.m_91152_(new ListPickerScreen(this, "Choose faction",
                ClientEditor.snapshot().factions().stream().map(f ->
                    new ListPickerScreen.Choice(f.id(), f.name())).toList(),
                v -> faction = v)));
        // The label carries the offer's level, for example "Keep current level (12)".
        toggle("Keep current level (" + offer.level() + ")", keepLevel,
            "On: retain earned permanent attribute growth once and start at this level. Off: "
                + "restore the starting level and remove earned growth.", v -> keepLevel = v);
        toggle("Keep health ratio", keepHealth,
            "Current unit health: " + Math.round(offer.birthHealth().unit() * 100.0)
                + "%. On: unit and mount start with their saved health percentages. "
                + "Off: both start at full health.",
            v -> keepHealth = v);
        // One toggle per TemplatePurpose constant; each lambda captures its own constant, so it
        // adds or removes only that purpose.
        for (TemplatePurpose purpose : TemplatePurpose.values()) {
            toggle("Use for " + purpose.label, purposes.contains(purpose),
                "Show the new definition in this library.", v -> {
                    if (v) purposes.add(purpose);
                    else purposes.remove(purpose);
                });
        }
    }

    @Override
    protected void apply() {
        if (pending) return;
        try {
            // Called only for its check on the name with the same 96 limit as the field; a
            // RuntimeException it throws goes to fail and nothing is sent.
            UnitTemplate.text(name, 96);
            if (purposes.isEmpty()) throw new IllegalArgumentException("Select at least one use.");
            EditorNetwork.saveScroll(revision, new ScrollSaveSession.Options(
                offer.id(), name, faction, Set.copyOf(purposes), keepLevel, keepHealth));
            // Set only after saveScroll returned without throwing, so a failed send leaves apply
            // usable.
            pending = true;
            message = "Saving on server...";
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    /**
     * Ends the pending state, shows the given text and marks it as an error when success is false.
     */
    public void feedback(boolean success, String text) {
        pending = false;
        message = text;
        error = !success;
        // Success leaves this form for the unit editor; failure rebuilds the rows so the message
        // and error state appear and the user can retry.
        if (success) f_96541_.m_91152_(new UnitEditorScreen(ClientEditor.snapshot()));
        else rebuild();
    }

    @Override
    protected void reset() {
        // Restores the same state the constructor sets up: the offer's name and faction, both
        // retain toggles off and FACTION as the only purpose.
        name = offer.name();
        faction = offer.faction();
        keepLevel = false;
        keepHealth = false;
        purposes.clear();
        purposes.add(TemplatePurpose.FACTION);
    }
}
