/*
 * Runs a skill preview through MagePreviewClient for a caster spec and skill draft, with buttons
 * for scene settings, replay, stop and back plus distance controls. The preview starts on the
 * first m_7856_ call only. Later restarts are scheduled through pendingRestart, a tick countdown
 * set to 22 by scene or distance changes, and replayDelay turns Replay off for 22 ticks after each
 * start. Mouse input is shared between the widgets and the preview client, and both m_7379_ and
 * m_7861_ call MagePreviewClient.stop().
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.SkillSpec;
import com.garmera.hywrecruitmentmanager.mage.PreviewSceneOptions;
import com.garmera.hywrecruitmentmanager.mage.client.MagePreviewClient;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Plays a mock battle from the current skill draft. */
public final class SkillPreviewScreen extends Screen {
    private final Screen parent;
    private final EntitySpec caster;
    private final SkillSpec skills;
    /**
     * Keeps the automatic start to the first m_7856_ call, so later widget rebuilds do not restart
     * the scene.
     */
    private boolean started;
    private int replayDelay;
    private Button replay;

    public SkillPreviewScreen(Screen parent, EntitySpec caster, SkillSpec skills) {
        super(Component.m_237113_("Skill Preview"));
        this.parent = parent;
        this.caster = caster;
        this.skills = skills;
        MagePreviewClient.resetCamera();
    }

    private final PreviewDistanceControls distance = new PreviewDistanceControls();
    /**
     * Ticks left until a scheduled restart; zero means none is pending.
     */
    private int pendingRestart;
    /**
     * Null until Scene Settings returns options; once set, they are applied after every start.
     */
    private PreviewSceneOptions sceneOptions;
    private PreviewGuide guide;

    @Override protected void m_7856_() {
        // Created once and reused, so later m_7856_ calls only add its button again.
        if (guide == null) guide = new PreviewGuide(
            "Only the selected skill runs. It uses its own trigger, damage, cooldown and "
                + "movement settings. Different skills can be enabled together in actual battles.",
            "Scene Settings changes the opponent's attacks and movement, and the caster / ally / "
                + "enemy initial health. Near, Medium, Far or a custom distance controls the scene "
                + "setup. These choices are not saved in the unit.",
            "Drag to rotate, right-drag to pan, wheel to zoom. Replay rebuilds the private arena. "
                + "Stop ends the simulation. The explanation stays on this page until you click the arrows.");

        guide.add(130, f_96544_ - 76, button -> m_142416_(button));
        m_142416_(Button.m_253074_(
            Component.m_237113_("Scene Settings"),
            b -> f_96541_.m_91152_(new PreviewSceneSettingsScreen(this,
                sceneOptions == null ? PreviewSceneOptions.DEFAULT : sceneOptions, next -> {
                    // New options take effect through the delayed restart, 22 ticks later.
                    sceneOptions = next; pendingRestart = 22;
                }))).m_252987_(12, f_96544_ - 76, 110, 20).m_253136_());
        replay = m_142416_(Button.m_253074_(Component.m_237113_("Replay"),
            b -> start()).m_252987_(12, f_96544_ - 28, 70, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Stop"),
            b -> { pendingRestart = 0; MagePreviewClient.stop(); })
            .m_252987_(f_96543_ / 2 - 25, f_96544_ - 28, 50, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Back"),
            b -> m_7379_()).m_252987_(f_96543_ - 82, f_96544_ - 28, 70, 20).m_253136_());
        distance.add(f_96547_, Math.max(12, f_96543_ - 220), f_96544_ - 52, 208,
            widget -> m_142416_(widget), () -> pendingRestart = 22);
        if (!started) { started = true; start(); }
    }

    private void start() {
        pendingRestart = 0;
        // With an invalid distance nothing starts; the pending restart was already cleared above.
        if (!distance.valid()) return;
        MagePreviewClient.startSkill(caster, skills, distance.distance());
        // Applied after startSkill so the saved scene choices override whatever the new start
        // used.
        if (sceneOptions != null) MagePreviewClient.options(sceneOptions);
        // replay.f_93623_ stays false until replayDelay reaches zero in m_86600_.
        replayDelay = 22; replay.f_93623_ = false;
    }

    @Override public void m_86600_() {
        distance.tick();
        // Pre-decrement: a value of 22 restarts on the 22nd tick, and setting it again before then
        // starts the countdown over.
        if (pendingRestart > 0 && --pendingRestart == 0) start();
        // Both statements run on every tick despite sharing a line; the null check covers ticks
        // before m_7856_ has created the button.
        if (replayDelay > 0) --replayDelay; if (replay != null) replay.f_93623_ = replayDelay == 0;
    }
    @Override public boolean m_7043_() { return false; }
    @Override public void m_7379_() {
        MagePreviewClient.stop(); f_96541_.m_91152_(parent);
    }
    @Override public void m_7861_() { MagePreviewClient.stop(); }
    @Override public boolean m_6375_(double x,double y,int b){
        // Widgets get clicks first, while release, drag and scroll go to the preview client first
        // so camera moves are not taken by buttons.
        return super.m_6375_(x,y,b)||MagePreviewClient.mouseClicked(x,y,b);
    }
    @Override public boolean m_6348_(double x,double y,int b){
        return MagePreviewClient.mouseReleased(b)||super.m_6348_(x,y,b);
    }
    @Override public boolean m_7979_(double x,double y,int b,double dx,double dy){
        return MagePreviewClient.mouseDragged(b,dx,dy)||super.m_7979_(x,y,b,dx,dy);
    }
    @Override public boolean m_6050_(double x,double y,double s){
        return MagePreviewClient.mouseScrolled(x,y,s)||super.m_6050_(x,y,s);
    }

    @Override public void m_88315_(GuiGraphics g,int mx,int my,float pt){
        m_280273_(g);
        g.m_280653_(f_96547_,f_96539_,f_96543_/2,10,0xFFE5BC);
        g.m_280488_(f_96547_,"Draft preview · Real motion and enemy hits · No changes saved",12,27,0xB6C9D5);
        // The preview fills the screen with an 8 pixel margin and leaves 130 pixels of height for
        // the text and controls around it.
        MagePreviewClient.draw(g,8,43,f_96543_-16,f_96544_-130,pt);
        super.m_88315_(g,mx,my,pt);
        // Drawn after the widgets so the guide text sits on top of them.
        guide.draw(g,12,56,f_96543_-24);
    }
}
