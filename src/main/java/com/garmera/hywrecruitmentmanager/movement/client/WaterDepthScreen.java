/*
 * Lets the player choose how the selected units swim: a typed height above the bottom, the
 * surface, or the mob's normal swimming. A toggle switches between following the bottom or surface
 * and holding a fixed altitude. Widget setup reads the starting values from the first selected
 * driven mob that supports water depth. Each choice goes through apply, which checks the selection
 * captured when the screen was created, sends one network request and closes the screen. Rendering
 * draws a backing panel and the status message beneath the widgets.
 */
package com.garmera.hywrecruitmentmanager.movement.client;

import com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;
import com.garmera.hywrecruitmentmanager.movement.network.WaterDepthNetwork;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;

/** Client screen for choosing the selection's swimming level. */
public final class WaterDepthScreen extends Screen {
    /**
     * Captured once at construction, so the request targets the units selected when the screen
     * opened, not whatever is selected later.
     */
    private final List<UUID> intended = ClientSelection.orderIntent();
    private EditBox heightBox;
    private String message = "Choose native swimming, the surface, or a height above the bottom.";
    /**
     * Sent with every request: true means fixed altitude, false means follow bottom or surface.
     */
    private boolean fixed;
    /**
     * Guards the one-time read of the mode, so a toggle the player made survives when the widget
     * setup runs again.
     */
    private boolean initialized;

    public WaterDepthScreen() {
        super(Component.m_237113_("Swimming Level"));
    }

    @Override
    protected void m_7856_() {
        if (!initialized) {
            // Takes the first selected entity whose driving entity is a mob with water-depth
            // support; with none, the mode starts as follow.
            fixed = ClientSelection.selectedEntities().stream().map(ClientMountSeats::drivingEntity)
                    .filter(Mob.class::isInstance).map(Mob.class::cast).filter(WaterDepth::supports)
                    .findFirst().map(WaterDepth::fixed).orElse(false);
            initialized = true;
        }
        // Prefills the box from the first supported mob with a non-negative level; negative
        // levels, such as the -1 that Surface sends, are skipped, and the fallback is 2 blocks.
        int current = ClientSelection.selectedEntities().stream().map(ClientMountSeats::drivingEntity)
                .filter(Mob.class::isInstance).map(Mob.class::cast).filter(WaterDepth::supports)
                .mapToInt(WaterDepth::get).filter(v -> v >= 0).findFirst().orElse(2);
        heightBox = m_142416_(new EditBox(this.f_96547_, this.f_96543_ / 2 - 70,
                this.f_96544_ / 2 - 25, 140, 20, Component.m_237113_("Blocks above bottom")));
        heightBox.m_94199_(3);
        // The filter admits up to three digits, so a value such as 200 can still be typed; the
        // range check rejects it on click.
        heightBox.m_94153_(value -> value.matches("[0-9]{0,3}"));
        heightBox.m_94144_(Integer.toString(current));
        heightBox.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "Feet height above the water bottom, 0–128 blocks. Shallow water limits the height to keep the unit submerged.")));
        m_142416_(Button.m_253074_(Component.m_237113_("Above bottom"), button -> {
            try {
                // An empty box makes parseInt throw NumberFormatException, a subclass of
                // IllegalArgumentException, so it reaches the same catch as an out-of-range value
                // and shows the hint instead of sending.
                int value = Integer.parseInt(heightBox.m_94155_());
                if (value < 0 || value > 128) throw new IllegalArgumentException();
                apply(value);
            } catch (IllegalArgumentException ignored) {
                message = "Enter a whole number from 0 to 128.";
            }
        }).m_252987_(this.f_96543_ / 2 - 104, this.f_96544_ / 2 + 5, 100, 20).m_253136_());
        // The surface is encoded as height -1.
        m_142416_(Button.m_253074_(Component.m_237113_("Surface"), button -> apply(-1))
                .m_252987_(this.f_96543_ / 2 + 4, this.f_96544_ / 2 + 5, 100, 20).m_253136_());
        Button mode = m_142416_(Button.m_253074_(Component.m_237113_(fixed
                ? "Fixed altitude" : "Follow bottom / surface"), button -> {
            // The toggle only changes the local flag and the label; nothing is sent until a level
            // button is pressed.
            fixed = !fixed;
            button.m_93666_(Component.m_237113_(fixed
                    ? "Fixed altitude" : "Follow bottom / surface"));
        }).m_252987_(this.f_96543_ / 2 - 104, this.f_96544_ / 2 + 32, 208, 20).m_253136_());
        mode.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "Follow bottom / surface: update the height with each water column. Fixed altitude: calculate the chosen height in the unit's current water column once, then retain that world altitude. The unit cannot move through dry ground or leave the water.")));
        Button normal = m_142416_(Button.m_253074_(Component.m_237113_("Normal swimming"), button -> apply(WaterDepth.NORMAL))
                .m_252987_(this.f_96543_ / 2 - 104, this.f_96544_ / 2 + 59, 128, 20).m_253136_());
        normal.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "Release the fixed water level and use the mob's natural swimming. Commands still work; idle swimming is no longer held at the surface or bottom offset.")));
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> m_7379_())
                .m_252987_(this.f_96543_ / 2 + 30, this.f_96544_ / 2 + 59, 74, 20).m_253136_());
        m_264313_(heightBox);
    }

    private void apply(int height) {
        // If the captured selection is not yet in sync, the screen stays open with a retry message
        // and nothing is sent.
        Optional<SelectionSnapshot> ready = ClientSelection.readyForOrder(intended);
        if (ready.isEmpty()) { message = "Selection is synchronizing. Try again."; return; }
        // The request carries the client world's dimension id, the revision of the ready selection
        // snapshot, the chosen height and the current mode.
        WaterDepthNetwork.send(new WaterDepthNetwork.Request(f_96541_.f_91073_.m_46472_()
                .m_135782_(), ready.get().state().revision(), height, fixed));
        m_7379_();
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override public boolean m_7043_() { return false; }
    @Override public void m_86600_() { heightBox.m_94120_(); }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The panel is 332 pixels wide and centred, but clamped 4 pixels inside each edge; on a
        // 300-wide screen it spans 4 to 296.
        int left = Math.max(4, this.f_96543_ / 2 - 166), top = this.f_96544_ / 2 - 79;
        graphics.m_280509_(left, top, Math.min(this.f_96543_ - 4, this.f_96543_ / 2 + 166),
                this.f_96544_ / 2 + 89, 0xDA15202C);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 11, 0xFFFFFF);
        // The wrap width is at most 310 and shrinks on narrow screens, so the message stays inside
        // the panel.
        graphics.m_280554_(this.f_96547_, Component.m_237113_(message), Math.max(8, this.f_96543_ / 2 - 155), top + 30,
                Math.min(310, this.f_96543_ - 16), 0xC5D8E5);
        // Runs after the panel fill, so the widgets draw on top of it.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
