/*
 * Runs a live battle preview of an EntitySpec draft through the static MagePreviewClient API, with
 * restart, pause, distance and scene-settings controls drawn over the viewport. Each start merges
 * the distance control's value into the scene options, stops any running preview and arms a
 * 22-tick countdown. m_86600_ counts that down and only then calls startBattle, while a parallel
 * cooldown keeps Restart inactive. The nested Settings form edits every other option as text and
 * returns a parsed PreviewSceneOptions through a callback that rebuilds this screen and restarts.
 * Leaving or removing the screen stops the preview.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.mage.PreviewDistance;
import com.garmera.hywrecruitmentmanager.mage.PreviewSceneOptions;
import com.garmera.hywrecruitmentmanager.mage.client.MagePreviewClient;
import com.garmera.hywrecruitmentmanager.registry.EntityRegistryCatalog;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Battle preview of the current draft against configurable opponents. */
public final class BattlePreviewScreen extends Screen {
    private final Screen parent;
    private final EntitySpec caster;
    /**
     * Scene options for the next start; start replaces their distance with the value resolved from
     * the distance controls.
     */
    private PreviewSceneOptions options = PreviewSceneOptions.DEFAULT;
    /**
     * started keeps later m_7856_ calls from launching another battle. paused survives them, so
     * the Pause button is rebuilt with the matching label.
     */
    private boolean started, paused;
    /**
     * cooldown counts down until Restart is enabled again. pendingStart counts the ticks left
     * before a new battle replaces the stopped one, and 0 means nothing is pending.
     */
    private int cooldown, pendingStart;
    private Button restart, pause;
    /**
     * Distance input shared by m_7856_, start and m_86600_; start does nothing while its value is
     * not valid.
     */
    private final PreviewDistanceControls distance = new PreviewDistanceControls(1);

    public BattlePreviewScreen(Screen parent, EntitySpec caster) {
        super(Component.m_237113_("Battle Preview"));
        this.parent = parent; this.caster = caster;
        // Seeds the distance control from the default options and resets the preview camera before
        // any battle starts.
        distance.select(options.distance());
        MagePreviewClient.resetCamera();
    }

    @Override protected void m_7856_() {
        restart = m_142416_(Button.m_253074_(Component.m_237113_("Restart"), button -> start())
                .m_252987_(12, f_96544_ - 28, 70, 20).m_253136_());
        // The label is chosen from paused when the widgets are built, so a rebuilt screen still
        // shows Resume while paused. A click flips the flag, forwards it to MagePreviewClient and
        // relabels the button.
        pause = m_142416_(Button.m_253074_(Component.m_237113_(paused ? "Resume" : "Pause"), button -> {
            paused = !paused; MagePreviewClient.pause(paused); button.m_93666_(Component.m_237113_(paused ? "Resume" : "Pause"));
        }).m_252987_(86, f_96544_ - 28, 65, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Battle Settings"), button -> f_96541_.m_91152_(
                new Settings(this, options, next -> {
                    // New settings are stored and the distance control is synced before m_232761_
                    // and start, so the new scene runs after the usual 22-tick delay.
                    options = next; distance.select(next.distance()); m_232761_(); start();
                }))).m_252987_(12, f_96544_ - 52, 126, 20).m_253136_());
        // The distance controls start at x = max(150, width - 220); a width of 500 gives x 280.
        // start is passed to them as their action.
        distance.add(f_96547_, Math.max(150, f_96543_ - 220), f_96544_ - 52, 208,
                this::m_142416_, this::start);
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> m_7379_())
                .m_252987_(f_96543_ - 82, f_96544_ - 28, 70, 20).m_253136_());
        if (!started) { started = true; start(); }
    }

    private void start() {
        // With an invalid distance the current preview keeps running, and nothing is stopped or
        // scheduled.
        if (!distance.valid()) return;
        double blocks = PreviewDistance.resolve(distance.distance(), 6d);
        // The options are rebuilt field by field because only the distance changes; every other
        // setting is carried over.
        options = new PreviewSceneOptions(options.opponentAttacks(), options.opponentMoves(),
                options.casterHealth(), options.allyHealth(), options.enemyHealth(), options.allies(),
                options.casterCount(), options.enemyCount(), blocks, options.opponentMob(), options.opponentSaved());
        // A fresh battle always starts unpaused. Setting cooldown to 22 keeps Restart inactive for
        // the same 22 ticks that the start is delayed.
        paused = false; cooldown = 22;
        if (pause != null) pause.m_93666_(Component.m_237113_("Pause"));
        // The old preview stops now, and m_86600_ starts the new one after 22 ticks rather than in
        // the same tick.
        MagePreviewClient.stop(); pendingStart = 22;
    }

    @Override public void m_86600_() {
        // distance.tick runs first, so a validity change made this tick is already seen by the
        // pending-start check below.
        distance.tick();
        // Start the battle once the delay after stopping the previous preview runs out.
        if (pendingStart > 0 && --pendingStart == 0 && distance.valid()) {
            // This runs only on the tick when pendingStart reaches 0; if the distance became
            // invalid during the wait, the start is dropped, not retried.
            MagePreviewClient.startBattle(caster, options);
        }
        if (cooldown > 0) cooldown--;
        // Restart stays inactive until cooldown reaches 0, 22 ticks after the last start.
        restart.f_93623_ = cooldown == 0;
    }

    @Override public boolean m_7043_() { return false; }
    /**
     * Stops the preview before showing parent, so the preview does not outlive this screen.
     */
    @Override public void m_7379_() { MagePreviewClient.stop(); f_96541_.m_91152_(parent); }
    /**
     * Clearing pendingStart keeps a queued start from firing after the screen is removed.
     */
    @Override public void m_7861_() { pendingStart = 0; MagePreviewClient.stop(); }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets get clicks first and the preview gets only the clicks they decline; release,
        // drag and scroll go to the preview first.
        return super.m_6375_(mouseX, mouseY, button) || MagePreviewClient.mouseClicked(mouseX, mouseY, button);
    }
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        return MagePreviewClient.mouseReleased(button) || super.m_6348_(mouseX, mouseY, button);
    }
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return MagePreviewClient.mouseDragged(button, deltaX, deltaY)
                || super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
    }
    @Override public boolean m_6050_(double mouseX, double mouseY, double scroll) {
        return MagePreviewClient.mouseScrolled(mouseX, mouseY, scroll) || super.m_6050_(mouseX, mouseY, scroll);
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFE5BC);
        g.m_280488_(f_96547_, "Current draft · native attacks and animations · no world changes", 12, 27, 0xB6C9D5);
        // The viewport begins below the two text lines at y 43 and leaves 110 pixels at the bottom
        // for the control rows; a height of 300 gives a 190-pixel viewport.
        MagePreviewClient.draw(g, 8, 43, f_96543_ - 16, f_96544_ - 110, partialTick);
        super.m_88315_(g, mouseX, mouseY, partialTick); // buttons/fields render above the three-dimensional viewport
    }

    /**
     * Holds every scene option as editable strings plus two Policy values; numbers are parsed only
     * in apply.
     */
    private static final class Settings extends EditorFormScreen {
        private final Consumer<PreviewSceneOptions> save;
        private PreviewSceneOptions.Policy attacks, moves;
        private String mob, saved, allies, casterCount, enemyCount, distance,
                casterHealth, allyHealth, enemyHealth;
        Settings(Screen parent, PreviewSceneOptions initial, Consumer<PreviewSceneOptions> save) {
            super(parent, "Battle Scene Settings");
            this.save = save; load(initial);
        }
        private void load(PreviewSceneOptions options) {
            attacks = options.opponentAttacks(); moves = options.opponentMoves();
            mob = options.opponentMob(); saved = options.opponentSaved();
            allies = String.valueOf(options.allies()); casterCount = String.valueOf(options.casterCount());
            enemyCount = String.valueOf(options.enemyCount()); distance = String.valueOf(options.distance());
            casterHealth = String.valueOf(options.casterHealth());
            allyHealth = String.valueOf(options.allyHealth());
            enemyHealth = String.valueOf(options.enemyHealth());
        }
        @Override protected void buildRows() {
            // Opponent choices are EntityRegistryCatalog's recruitment candidates, with the id
            // serving as both value and label. Picking a mob clears saved.
            action("Opponent mob", mob, "Use an ordinary registered mob with its native equipment and attacks.",
                    () -> f_96541_.m_91152_(new ListPickerScreen(this, "Battle Opponent",
                            EntityRegistryCatalog.capture().recruitmentCandidates().stream()
                                    .map(entry -> new ListPickerScreen.Choice(
                                            entry.id().toString(), entry.id().toString())).toList(),
                            value -> { mob = value; saved = ""; })));
            // The clear callback sets saved to the empty string, and picking a saved unit leaves
            // mob as it was.
            selection("Saved opponent", saved,
                    "Use a saved unit's full attributes, equipment, behavior and abilities. Any purpose is allowed.",
                    () -> f_96541_.m_91152_(new SavedUnitPickerScreen(this,
                            ClientEditor.snapshot().templates(), value -> saved = value)),
                    () -> saved = "");
            field("Draft units", casterCount, "1 to 16 copies of the unit being edited.",
                    value -> casterCount = value);
            field("Extra allies", allies, "0 to 8 additional copies.", value -> allies = value);
            field("Opponents", enemyCount, "1 to 16 opponents.", value -> enemyCount = value);
            field("Initial distance (blocks)", distance,
                    "1 to 32 between the fronts of the two sides.", value -> distance = value);
            field("Draft health (%)", casterHealth, "1 to 100.", value -> casterHealth = value);
            field("Extra ally health (%)", allyHealth, "1 to 100.", value -> allyHealth = value);
            field("Opponent health (%)", enemyHealth, "1 to 100.", value -> enemyHealth = value);
            // Both toggles show on for any Policy other than OFF, but switching one writes only ON
            // or OFF.
            toggle("Opponent attacks", attacks != PreviewSceneOptions.Policy.OFF,
                    "Off holds fire while still allowing movement.",
                    value -> attacks = value ? PreviewSceneOptions.Policy.ON : PreviewSceneOptions.Policy.OFF);
            toggle("Opponent moves", moves != PreviewSceneOptions.Policy.OFF,
                    "Off applies Hold while retaining in-range attacks.",
                    value -> moves = value ? PreviewSceneOptions.Policy.ON : PreviewSceneOptions.Policy.OFF);
        }
        @Override protected void apply() {
            try {
                // A RuntimeException from any parse or from the PreviewSceneOptions constructor
                // goes to fail, and then neither the screen switch nor save happens.
                PreviewSceneOptions next = new PreviewSceneOptions(attacks, moves,
                        Double.parseDouble(casterHealth), Double.parseDouble(allyHealth),
                        Double.parseDouble(enemyHealth), Integer.parseInt(allies),
                        Integer.parseInt(casterCount), Integer.parseInt(enemyCount),
                        Double.parseDouble(distance), mob, saved);
                // parent is shown before save runs, so the callback's m_232761_ and start act on
                // the preview screen.
                f_96541_.m_91152_(parent); save.accept(next);
            } catch (RuntimeException bad) { fail(bad); }
        }
        /**
         * Only the form fields are reloaded; nothing reaches the preview until apply.
         */
        @Override protected void reset() { load(PreviewSceneOptions.DEFAULT); }
    }
}
