/*
 * Lets the user choose which uses (faction, natural spawn, summon) a unit is saved for, then hands
 * the chosen set to a callback. When nativeOverride is set, FACTION cannot be removed from the
 * set. Apply refuses an empty set.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.TemplatePurpose;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

public final class SavePurposeScreen extends EditorFormScreen {
    private final EnumSet<TemplatePurpose> selected = EnumSet.noneOf(TemplatePurpose.class);
    private final boolean nativeOverride; private final Consumer<Set<TemplatePurpose>> save;

    public SavePurposeScreen(Screen parent, Set<TemplatePurpose> initial, boolean nativeOverride,
                             Consumer<Set<TemplatePurpose>> save) {
        super(parent, "Save Unit For");
        selected.addAll(initial); this.nativeOverride = nativeOverride; this.save = save;
        message = "Select one or more uses. Apply saves this unit; Back keeps it unsaved.";
    }

    @Override protected void buildRows() {
        for (TemplatePurpose purpose : TemplatePurpose.values())
            toggle(purpose.label, selected.contains(purpose), switch (purpose) {
                case FACTION -> "Show this unit in faction recruitment and the scroll/banner saved-unit list. HYW level overrides must keep this enabled.";
                case NATURAL_SPAWN -> "Make this definition available when choosing members of a natural spawn rule. This alone does not spawn anything in the world.";
                case SUMMON -> "Make this definition selectable by mob-calling abilities, projectile impacts and death splitting. Summons use its configured unit and mount, and join the caller's side.";
            }, v -> { if (v) selected.add(purpose); else if (!nativeOverride || purpose != TemplatePurpose.FACTION) selected.remove(purpose); });
    }
    @Override protected boolean swapFooterActions() { return true; }
    @Override protected void apply() {
        if (selected.isEmpty()) { fail(new IllegalArgumentException("Select at least one use.")); return; }
        // The screen closes before save runs, and save receives an unmodifiable copy rather than
        // the live set.
        m_7379_(); save.accept(Set.copyOf(selected));
    }
    /**
     * Reset leaves only FACTION selected, which also keeps it for native overrides.
     */
    @Override protected void reset() { selected.clear(); selected.add(TemplatePurpose.FACTION); }
}
