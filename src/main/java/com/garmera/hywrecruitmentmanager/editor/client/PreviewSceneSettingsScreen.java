/*
 * Edits the attack and move policies and three initial health percentages of a
 * PreviewSceneOptions, keeping every other component of the options it was given. Health values
 * are held as text and parsed only in apply. A parse or construction error goes to fail, and the
 * screen stays open. On success it shows the parent and then hands the new options to the save
 * callback.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.mage.PreviewSceneOptions;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

public final class PreviewSceneSettingsScreen extends EditorFormScreen {
    private PreviewSceneOptions.Policy attacks;
    private PreviewSceneOptions.Policy moves;
    private String caster;
    private String ally;
    private String enemy;
    /**
     * Source of the components this screen does not edit; apply copies them unchanged.
     */
    private final PreviewSceneOptions original;
    private final Consumer<PreviewSceneOptions> save;

    public PreviewSceneSettingsScreen(Screen parent, PreviewSceneOptions options,
            Consumer<PreviewSceneOptions> save) {
        super(parent, "Preview Scene Settings");
        original = options;
        this.save = save;
        load(options);
    }

    private void load(PreviewSceneOptions o) {
        attacks = o.opponentAttacks(); moves = o.opponentMoves();
        caster = "" + o.casterHealth(); ally = "" + o.allyHealth();
        enemy = "" + o.enemyHealth();
    }

    @Override protected void buildRows() {
        // Each press moves to the next Policy constant, wrapping after the third, and rebuilds the
        // rows so the label shows the new value.
        action("Opponent attacks", attacks.name(),
                "Scenario retains the selected ability's demonstration. On enables actual opponent strikes; Off suppresses enemy-triggered damage.",
                () -> { attacks = PreviewSceneOptions.Policy.values()[(attacks.ordinal()+1)%3]; rebuild(); });
        action("Opponent moves", moves.name(),
                "On lets the opponent approach. Off keeps it in place. Scenario uses the selected ability's setup.",
                () -> { moves = PreviewSceneOptions.Policy.values()[(moves.ordinal()+1)%3]; rebuild(); });
        field("Caster initial health (%)", caster,
                "1 to 100. Only preview actors are affected.", v -> caster = v);
        field("Ally initial health (%)", ally,
                "1 to 100. Demonstrate healing, rescue and ally-triggered abilities.", v -> ally = v);
        field("Opponent initial health (%)", enemy,
                "1 to 100. Demonstrate execution and enemy health conditions.", v -> enemy = v);
    }

    @Override protected void apply() {
        try {
            var next = new PreviewSceneOptions(attacks, moves,
                    Double.parseDouble(caster), Double.parseDouble(ally),
                    Double.parseDouble(enemy), original.allies(), original.casterCount(),
                    original.enemyCount(), original.distance(), original.opponentMob(),
                    original.opponentSaved());
            // The parent is made current before the callback runs, so the callback acts with the
            // parent already showing again.
            f_96541_.m_91152_(parent); save.accept(next);
        } catch (RuntimeException invalid) { fail(invalid); }
    }

    /**
     * Resets only the edited fields; the untouched components still come from original.
     */
    @Override protected void reset() { load(PreviewSceneOptions.DEFAULT); }
}
