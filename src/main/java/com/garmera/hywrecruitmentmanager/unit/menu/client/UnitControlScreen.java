/*
 * Shows a client-side control panel for one managed unit and turns its buttons into actions sent
 * through UnitControlMenu. accept is the entry point for each incoming State: it opens a new
 * screen when the state asks for it, or refreshes an already open screen for the same unit by
 * swapping the state and rebuilding its widgets. init lays out a fixed-width panel split into a
 * left column (entity preview and stats drawn in render) and a right column of controls. Every
 * frame and tick re-resolves the live entity from the state, and the screen closes itself once
 * that entity is gone or dead.
 */
package com.garmera.hywrecruitmentmanager.unit.menu.client;

import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.editor.client.CustomSkinScreen;
import com.garmera.hywrecruitmentmanager.editor.client.CustomSkinTextures;
import com.garmera.hywrecruitmentmanager.editor.runtime.CustomSkinRuntime;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.unit.menu.UnitControlMenu;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;

import ydmsama.hundred_years_war.client.utils.RenderingEntityTracker;
import ydmsama.hundred_years_war.main.entity.utils.AttackStrategy;

public final class UnitControlScreen extends Screen {
    /**
     * Replaced by accept while the screen is open, so button labels and callbacks always reflect
     * the latest state after the rebuild.
     */
    private UnitControlMenu.State state;
    private EditBox name;
    /**
     * Layout values computed in init and reused by render; split is the x of the divider between
     * the two columns.
     */
    private int left, top, panel, split, panelHeight;

    public UnitControlScreen(UnitControlMenu.State state) {
        super(Component.m_237113_("Unit Control"));
        this.state = state;
    }

    /**
     * A state that does not ask to open is ignored unless the open screen shows the same unit
     * UUID, so a stale update for another unit never overwrites the current panel.
     */
    public static void accept(UnitControlMenu.State state) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (state.open()) mc.m_91152_(new UnitControlScreen(state));
        else if (mc.f_91080_ instanceof UnitControlScreen screen && screen.state.unit().equals(state.unit())) {
            screen.state = state;
            screen.m_232761_();
        }
    }

    /**
     * Looks the entity up by its network id, then confirms the UUID matches, so an id reused by a
     * different entity yields null instead of the wrong mob.
     */
    private Mob unit() {
        return f_96541_.f_91073_ != null && f_96541_.f_91073_.m_6815_(state.entityId()) instanceof Mob mob && mob.m_20148_().equals(state.unit()) ? mob : null;
    }

    private void send(int action, String value) {
        UnitControlMenu.send(new UnitControlMenu.Action(state.unit(), action, value));
    }

    @Override protected void m_7856_() {
        // The mounted layout is 20 pixels taller to fit the extra "Leave vehicle" button.
        panelHeight = state.mounted() ? 234 : 214;
        panel = Math.min(340, this.f_96543_ - 8);
        left = (this.f_96543_ - panel) / 2;
        top = (this.f_96544_ - panelHeight) / 2;
        split = left + panel / 2;
        // With a full 340-wide panel, the right column starts 12 pixels past the divider and is
        // 170 - 24 = 146 wide, leaving 102 for the name box next to the 40-wide Apply button.
        int x = split + 12, w = left + panel - x - 12;
        name = m_142416_(new EditBox(this.f_96547_, x, top + 59, w - 44, 18, Component.m_237113_("Name")));
        name.m_94199_(64);
        name.m_94144_(state.name());
        m_142416_(Button.m_253074_(Component.m_237113_("Apply"), b -> send(UnitControlMenu.RENAME, name.m_94155_())).m_252987_(x + w - 40, top + 59, 40, 18).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Follow: " + (state.following() ? "On" : "Off")), b -> send(UnitControlMenu.FOLLOW, "")).m_252987_(x, top + 89, w, 20).m_253136_());
        Component strategy = Component.m_237113_("Strategy: ").m_7220_(Component.m_237115_(AttackStrategy.fromId(state.strategy()).getTranslationKey()));
        // The click picks the next CombatStance after the current one, wrapping from the last back
        // to the first through the modulo, and sends its id rather than changing local state.
        m_142416_(Button.m_253074_(strategy, b -> { var values = CombatStance.values(); send(UnitControlMenu.STRATEGY, values[(CombatStance.fromId(state.strategy()).ordinal() + 1) % values.length].id()); }).m_252987_(x, top + 115, w, 20).m_257505_(Tooltip.m_257550_(strategy)).m_253136_());
        Mob appearanceMob = unit();
        boolean appearance = CustomSkinTextures.supported(appearanceMob);
        // The preview mob is captured once at init, so the editor opens for the entity that
        // existed when the widgets were built.
        if (appearance) m_142416_(Button.m_253074_(Component.m_237113_("Customize Appearance"), b -> f_96541_.m_91152_(new CustomSkinScreen(this, appearanceMob, CustomSkinRuntime.skin(appearanceMob), skin -> {}, state.unit()))).m_252987_(x, top + 141, w, 20).m_253136_());
        // Placed in the slot the appearance button would use when that button is absent.
        if (state.mounted()) m_142416_(Button.m_253074_(Component.m_237113_("Leave vehicle"), b -> send(UnitControlMenu.LEAVE_VEHICLE, "")).m_252987_(x, top + (appearance ? 167 : 141), w, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_()).m_252987_(x + w - 58, top + panelHeight - 34, 58, 20).m_253136_());
        // Clearing focus keeps the name box from grabbing keyboard input as soon as the screen
        // opens.
        m_7522_(null);
    }

    /**
     * The game keeps running behind this screen.
     */
    @Override public boolean m_7043_() { return false; }
    @Override public void m_86600_() {
        name.m_94120_();
        Mob mob = unit();
        if (mob == null || !mob.m_6084_()) m_7379_();
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        g.m_280509_(left - 2, top - 2, left + panel + 2, top + panelHeight + 2, 0xFF080808);
        g.m_280509_(left, top, left + panel, top + panelHeight, 0xFFC6C6C6);
        g.m_280509_(left + 3, top + 3, left + panel - 3, top + 20, 0xFF555555);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 7, 0xFFFFFF);
        g.m_280509_(left + 8, top + 26, left + panel - 8, top + panelHeight - 10, 0xFF15120F);
        g.m_280509_(split - 1, top + 34, split, top + panelHeight - 16, 0xFF777777);
        g.m_280488_(this.f_96547_, "Base Attributes", left + 16, top + 34, 0xFFFFFF);
        g.m_280488_(this.f_96547_, "Interactions", split + 12, top + 34, 0xFFFFFF);
        g.m_280488_(this.f_96547_, "Name", split + 12, top + 48, 0xCCCCCC);

        Mob mob = unit();
        // With a 340-wide panel this box is 170 - 18 - 8 = 144 pixels wide.
        int x = left + 18, w = split - x - 8;
        g.m_280509_(x, top + 52, x + w, top + 123, 0xFF080808);
        if (mob != null) {
            // Fits the model into the 71-pixel-high preview box, capped at 30. For a mob 0.6 wide
            // and 1.95 tall: 134 / 1.08 ≈ 124, 58 / 1.95 ≈ 29.7, so the scale is 29.
            int scale = (int) Math.max(1.0, Math.min(30.0, Math.min((w - 10) / Math.max(1.0, mob.m_20205_() * 1.8), 58.0 / Math.max(1.8, mob.m_20206_()))));
            g.m_280588_(x, top + 52, x + w, top + 123);
            // The preview is clipped to the black box, and the finally disables the clip even if
            // entity rendering throws, so later widgets are not clipped.
            try { RenderingEntityTracker.runWithPreviewRendering(() -> InventoryScreen.m_274545_(g, x + w / 2, top + 118, scale, x + w / 2 - mx, top + 85 - my, mob)); } finally { g.m_280618_(); }
            // The name is cut to the column width so long names stay inside the left column.
            g.m_280137_(this.f_96547_, this.f_96547_.m_92834_(mob.m_7755_().getString(), w), x + w / 2, top + 129, 0xFFFFFF);
            stat(g, x, w, top + 144, "Health", String.format(Locale.ROOT, "%.1f/%.1f", mob.m_21223_(), mob.m_21233_()));
            stat(g, x, w, top + 158, "Armor", Integer.toString(mob.m_21230_()));
            stat(g, x, w, top + 172, "Level", Integer.toString(NativeTemplateSettings.level(mob)));
            stat(g, x, w, top + 186, "Kills", Integer.toString(NativeTemplateSettings.kills(mob)));
        }
        super.m_88315_(g, mx, my, partial);
    }

    /**
     * Draws one stat row as a gray one-pixel frame around a black strip, with the label
     * left-aligned and the value right-aligned 2 pixels from the edge.
     */
    private void stat(GuiGraphics g, int x, int w, int y, String label, String value) {
        g.m_280509_(x - 1, y - 2, x + w + 1, y + 10, 0xFF777777);
        g.m_280509_(x, y - 1, x + w, y + 9, 0xFF080808);
        g.m_280488_(this.f_96547_, label, x + 2, y, 0xFFFFFF);
        g.m_280488_(this.f_96547_, value, x + w - this.f_96547_.m_92895_(value) - 2, y, 0xFFFFFF);
    }
}
