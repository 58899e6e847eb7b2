/*
 * Runs a live splash-potion demonstration of one PotionRule in the shared MagePreviewClient scene,
 * where the user can cycle the target role, the distance and the scene settings. Every such change
 * sets restart to 22; m_86600_ counts it down and calls start() at zero, so rapid changes collapse
 * into one rebuild. start() builds the scene from the rule narrowed to the current role and the
 * chosen distance, then applies any scene options. It also opens a 22-tick cooldown before Replay
 * is enabled again. Widgets are added each time m_7856_ runs, but the guide is created and the
 * first start happens only once.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.mage.PreviewSceneOptions;
import com.garmera.hywrecruitmentmanager.mage.client.MagePreviewClient;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Live, zero-persistence preview for one splash-potion rule and target role. */
public final class PotionPreviewScreen extends Screen {
    private final Screen parent;
    private final EntitySpec caster;
    private final AbilitySpec.PotionRule rule;
    private final List<AbilitySpec.Role> roles;
    private final PreviewDistanceControls distance = new PreviewDistanceControls();
    private int role;
    private int cooldown;
    private int restart;
    private boolean started;
    private Button replay;
    private PreviewSceneOptions sceneOptions;
    private PreviewGuide guide;

    public PotionPreviewScreen(Screen parent, EntitySpec caster,
            AbilitySpec.PotionRule rule) {
        super(Component.m_237113_("Potion Preview"));
        this.parent = parent;
        this.caster = caster;
        this.rule = rule;
        // Keeps the rule's roles in enum declaration order, so cycling follows a fixed sequence;
        // role is an index into this list.
        roles = Arrays.stream(AbilitySpec.Role.values()).filter(rule.roles()::contains).toList();
        role = roles.indexOf(rule.role());
        // The camera is reset once per screen, not on every widget rebuild.
        MagePreviewClient.resetCamera();
    }

    protected void m_7856_() {
        // The guide is created only once, so its open state and current page survive widget
        // rebuilds.
        if (guide == null) guide = new PreviewGuide(
                "The selected role is demonstrated with a real splash potion. Heal uses the "
                        + "target's native healing or undead damage rules. Watch health and "
                        + "active effects to see who received it.",
                "Scene Settings changes the opponent's attacks and movement, and the caster / "
                        + "ally / enemy initial health. Near, Medium, Far or a custom distance "
                        + "controls the scene setup. These choices are not saved in the unit.",
                "Drag to rotate, right-drag to pan, wheel to zoom. Replay rebuilds the private "
                        + "arena. Stop ends the simulation. The explanation stays on this page "
                        + "until you click the arrows.");
        guide.add(130, f_96544_ - 76,
                child -> m_142416_(child));
        // The stored options are used as the starting values the next time Scene Settings opens;
        // while they are null, DEFAULT is shown.
        m_142416_(Button.m_253074_(Component.m_237113_("Scene Settings"),
                b -> f_96541_.m_91152_(new PreviewSceneSettingsScreen(this,
                        sceneOptions == null ? PreviewSceneOptions.DEFAULT : sceneOptions,
                        next -> {
                            sceneOptions = next;
                            restart = 22;
                        }))).m_252987_(12, f_96544_ - 76, 110, 20).m_253136_());
        replay = m_142416_(Button.m_253074_(Component.m_237113_("Replay"), b -> start())
                .m_252987_(12, f_96544_ - 28, 70, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Role: " + roles.get(role).name()),
                b -> {
                    // Wraps to the first role after the last one. The label is updated in place
                    // because the widgets are not rebuilt.
                    role = (role + 1) % roles.size();
                    b.m_93666_(Component.m_237113_("Role: " + roles.get(role).name()));
                    restart = 22;
                }).m_252987_(12, f_96544_ - 52, 150, 20).m_253136_());
        // The controls sit at the right, never left of x 168, with a width kept between 100 and
        // 208. Example: a 400-wide screen gives x 180 and width 208.
        distance.add(f_96547_, Math.max(168, f_96543_ - 220), f_96544_ - 52,
                Math.max(100, Math.min(208, f_96543_ - 180)),
                child -> m_142416_(child), () -> restart = 22);
        m_142416_(Button.m_253074_(Component.m_237113_("Stop"), b -> {
            // Clearing restart cancels any pending rebuild, so the Stop is not undone a moment
            // later.
            restart = 0;
            MagePreviewClient.stop();
        }).m_252987_(f_96543_ / 2 - 25, f_96544_ - 28, 50, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> m_7379_())
                .m_252987_(f_96543_ - 82, f_96544_ - 28, 70, 20).m_253136_());
        // m_7856_ runs again after returning from Scene Settings. This flag stops it from starting
        // a second scene; the pending restart set by the callback does the rebuild instead.
        if (!started) {
            started = true;
            start();
        }
    }

    private void start() {
        restart = 0;
        // restart is cleared before this check, so an invalid distance cancels the rebuild without
        // calling startPotion.
        if (!distance.valid()) return;
        MagePreviewClient.startPotion(caster, rule.forRole(roles.get(role)), distance.distance());
        if (sceneOptions != null) MagePreviewClient.options(sceneOptions);
        cooldown = 22;
    }

    public void m_86600_() {
        distance.tick();
        if (cooldown > 0) cooldown--;
        // Pre-decrement means a restart of 22 reaches zero on the 22nd call, and start runs on
        // that call.
        if (restart > 0 && --restart == 0) start();
        // Replay's flag stays false while the cooldown after each start counts down.
        replay.f_93623_ = cooldown == 0;
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() {
        MagePreviewClient.stop();
        f_96541_.m_91152_(parent);
    }

    public void m_7861_() { MagePreviewClient.stop(); }

    @Override
    public boolean m_6375_(double x, double y, int b) {
        return super.m_6375_(x, y, b) || MagePreviewClient.mouseClicked(x, y, b);
    }

    @Override
    public boolean m_6348_(double x, double y, int b) {
        return MagePreviewClient.mouseReleased(b) || super.m_6348_(x, y, b);
    }

    @Override
    public boolean m_7979_(double x, double y, int b, double dx, double dy) {
        return MagePreviewClient.mouseDragged(b, dx, dy) || super.m_7979_(x, y, b, dx, dy);
    }

    @Override
    public boolean m_6050_(double x, double y, double d) {
        return MagePreviewClient.mouseScrolled(x, y, d) || super.m_6050_(x, y, d);
    }

    @Override
    public void m_88315_(GuiGraphics g, int x, int y, float t) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFE5BC);
        g.m_280488_(f_96547_, "Draft potion · Real splash / effects · No changes saved", 12, 27, 0xB6C9D5);
        MagePreviewClient.draw(g, 8, 43, f_96543_ - 16, f_96544_ - 130, t);
        super.m_88315_(g, x, y, t);
        // The guide is drawn after the widgets so its panel lies over them.
        guide.draw(g, 12, 56, f_96543_ - 24);
    }
}
