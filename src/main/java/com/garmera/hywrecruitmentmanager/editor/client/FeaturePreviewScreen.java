/*
 * Runs a live preview of one draft combat feature rule for a given caster inside an editor screen,
 * and saves nothing back to the unit. It sets up its widgets once with an automatic first start,
 * then schedules restarts by counting down from 22 in the tick method whenever the scene options
 * or distance change. Mouse input is shared between the buttons and the preview viewport. Leaving
 * the screen or closing it always stops the simulation.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.mage.PreviewSceneOptions;
import com.garmera.hywrecruitmentmanager.mage.client.MagePreviewClient;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Editor-owned lab showing the exact rule currently being drafted. */
public final class FeaturePreviewScreen extends Screen {
    /**
     * Screen to return to on Back or close.
     */
    private final Screen parent;
    private final EntitySpec caster;
    private final CombatFeaturesSpec.Rule rule;
    private Button replay;
    /**
     * Counts down once per tick after each start; Replay stays disabled until it reaches zero.
     */
    private int cooldown;
    /**
     * Guards the automatic first start, so rebuilding the widgets after returning from the
     * settings screen does not restart the scene.
     */
    private boolean started;

    public FeaturePreviewScreen(Screen parent, EntitySpec caster, CombatFeaturesSpec.Rule rule) {
        super(Component.m_237113_(rule.type().label + " Preview"));
        this.parent = parent;
        this.caster = caster;
        this.rule = rule;
        // A new preview screen always begins with a reset camera rather than the last preview's
        // view.
        MagePreviewClient.resetCamera();
    }

    private final PreviewDistanceControls distance = new PreviewDistanceControls();
    /**
     * Zero means no restart is queued; a positive value is the number of ticks until the tick
     * method calls start().
     */
    private int pendingRestart;
    /**
     * Stays null until the settings screen returns a choice, so DEFAULT is shown there and no
     * options are pushed into the scene.
     */
    private PreviewSceneOptions sceneOptions;

    private PreviewGuide guide;

    @Override protected void m_7856_() {
        // The guide is created once and kept across widget rebuilds, so the page the user is
        // reading is not lost.
        if (guide == null) guide = new PreviewGuide(
                rule.type().description,
                "Scene Settings changes the opponent's attacks and movement, and the caster / ally / enemy initial health. Near, Medium, Far or a custom distance controls the scene setup. These choices are not saved in the unit.",
                "Drag to rotate, right-drag to pan, wheel to zoom. Replay rebuilds the private arena. Stop ends the simulation. The explanation stays on this page until you click the arrows.");
        guide.add(130, this.f_96544_ - 76, this::m_142416_);
        this.m_142416_(Button.m_253074_(Component.m_237113_("Scene Settings"), button ->
        this.f_96541_.m_91152_(new PreviewSceneSettingsScreen(this, sceneOptions == null
                        ? PreviewSceneOptions.DEFAULT : sceneOptions,
                next -> { sceneOptions = next; pendingRestart = 22; })))
                .m_252987_(12, this.f_96544_ - 76, 110, 20).m_253136_());
        replay = this.m_142416_(Button.m_253074_(Component.m_237113_("Replay"), button -> start())
                .m_252987_(12, this.f_96544_ - 28, 70, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Stop"), button -> {
            // Clearing the pending counter keeps a queued restart from starting the scene again
            // after Stop.
            pendingRestart = 0;
            MagePreviewClient.stop();
        }).m_252987_(this.f_96543_/2 - 25, this.f_96544_ - 28, 50, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> this.m_7379_())
                .m_252987_(this.f_96543_ - 82, this.f_96544_ - 28, 70, 20).m_253136_());
        this.distance.add(this.f_96547_, Math.max(12, this.f_96543_ - 220), this.f_96544_ - 52, 208,
                this::m_142416_, () -> pendingRestart = 22);
        if (!started) {
            started = true;
            start();
        }
        // The widgets are rebuilt, so the new Replay button takes its enabled state from the
        // current cooldown.
        replay.f_93623_ = cooldown == 0;
    }
    private void start() {
        pendingRestart = 0;
        // An invalid distance leaves the scene untouched and sets no cooldown, so Replay stays
        // usable.
        if (!distance.valid()) return;
        MagePreviewClient.startFeature(caster, rule, distance.distance());
        // Options are applied only after the new feature scene has been started.
        if (sceneOptions != null) MagePreviewClient.options(sceneOptions);
        cooldown = 22;
    }

    @Override public void m_86600_() {
        distance.tick();
        // The counter is decremented only while positive; for example, a value of 22 fires start()
        // on the 22nd tick and then rests at zero.
        if (pendingRestart > 0 && --pendingRestart == 0) start();
        if (cooldown > 0) cooldown--;
        replay.f_93623_ = cooldown == 0;
    }
    @Override public boolean m_7043_() { return false; }
    /**
     * The simulation is stopped before switching back to the parent screen.
     */
    @Override public void m_7379_() { MagePreviewClient.stop(); this.f_96541_.m_91152_(parent); }
    @Override public void m_7861_() { MagePreviewClient.stop(); }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Buttons get first claim on a click, so only clicks that miss every widget reach the
        // preview.
        return super.m_6375_(mouseX, mouseY, button) || MagePreviewClient.mouseClicked(mouseX, mouseY, button);
    }
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Release, drag and scroll go to the preview first; the screen's own handling runs only
        // when the preview does not consume the event.
        return MagePreviewClient.mouseReleased(button) || super.m_6348_(mouseX, mouseY, button);
    }
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        return MagePreviewClient.mouseDragged(button, dx, dy) || super.m_7979_(mouseX, mouseY, button, dx, dy);
    }
    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return MagePreviewClient.mouseScrolled(mouseX, mouseY, delta) || super.m_6050_(mouseX, mouseY, delta);
    }

    @Override public void m_88315_(GuiGraphics g, int x, int y, float partial) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFE5BC);
        g.m_280488_(this.f_96547_, "Draft feature · Real trigger scenarios · No changes saved", 12, 27, 0xB6C9D5);
        // The viewport leaves about 130 pixels of height for the title lines and the button rows
        // below it.
        MagePreviewClient.draw(g, 8, 43, this.f_96543_ - 16, this.f_96544_ - 130, partial);
        super.m_88315_(g, x, y, partial);
        // The guide is drawn after the widgets, so it sits on top of both the preview and the
        // buttons.
        guide.draw(g, 12, 56, this.f_96543_ - 24);
    }
}
