/*
 * Lets the player pick a flight height from 0 to 128 blocks, or normal flight, for the selected
 * units that FlightAltitude supports, and switch between following terrain and holding a fixed
 * altitude. The order intent is captured when the screen object is created. apply later checks
 * that intent with ClientSelection.readyForOrder and, if it is ready, sends one
 * MovementNetwork.AltitudeRequest carrying the level's dimension id, the selection revision, the
 * height and the fixed flag. Starting values come from supported driving entities in the current
 * selection.
 */
package com.garmera.hywrecruitmentmanager.movement.client;

import com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats;
import com.garmera.hywrecruitmentmanager.movement.FlightAltitude;
import com.garmera.hywrecruitmentmanager.movement.network.MovementNetwork;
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

/** Compact flight-height picker. */
public final class FlightAltitudeScreen extends Screen {
    /**
     * Captured once at construction, so apply checks readiness against the intent from when the
     * screen was created, not from when a button is pressed.
     */
    private final List<UUID> intended = ClientSelection.orderIntent();
    private EditBox heightBox;
    private boolean fixed;
    private boolean initialized;
    private String message = "Height above terrain (0–128 blocks).";

    public FlightAltitudeScreen() { super(Component.m_237113_("Flight Height")); }

    @Override
    protected void m_7856_() {
        // Read from the selection only on the first run, so later runs of this method keep a mode
        // chosen with the toggle button. With no supported unit it starts as false (Follow
        // terrain).
        if (!initialized) {
            fixed = ClientSelection.selectedEntities().stream()
                    .map(ClientMountSeats::drivingEntity)
                    .filter(Mob.class::isInstance)
                    .map(Mob.class::cast)
                    .filter(FlightAltitude::supports)
                    .findFirst()
                    .map(FlightAltitude::fixed)
                    .orElse(false);
            initialized = true;
        }
        heightBox = m_142416_(new EditBox(f_96547_, f_96543_ / 2 - 70, f_96544_ / 2 - 25,
                140, 20, Component.m_237113_("Blocks above terrain")));
        // Takes the first non-negative height among supported units, else 10. For example, units
        // reporting -1 and then 24 give 24, while only -1 values give 10.
        final int current = ClientSelection.selectedEntities().stream()
                .map(ClientMountSeats::drivingEntity)
                .filter(Mob.class::isInstance)
                .map(Mob.class::cast)
                .filter(FlightAltitude::supports)
                .mapToInt(FlightAltitude::get)
                .filter(value -> value >= 0)
                .findFirst()
                .orElse(10);
        heightBox.m_94199_(3);
        // The filter admits only empty text or up to three digits, so values such as 999 can still
        // be typed and are rejected on Apply.
        heightBox.m_94153_(text -> text.matches("[0-9]{0,3}"));
        heightBox.m_94144_(Integer.toString(current));

        m_142416_(Button.m_253074_(Component.m_237113_("Apply"), button -> {
            try {
                // Empty text makes parseInt throw NumberFormatException, a subclass of
                // IllegalArgumentException, so it reaches the same catch as the range check. For
                // example, 128 is applied, while 129 or an empty box shows the error.
                final int value = Integer.parseInt(heightBox.m_94155_());
                if (value < 0 || value > 128) throw new IllegalArgumentException();
                apply(value);
            } catch (IllegalArgumentException invalid) {
                message = "Enter a whole number from 0 to 128.";
            }
        }).m_252987_(f_96543_ / 2 - 104, f_96544_ / 2 + 5, 100, 20).m_253136_());
        // Sends -1 as the height, outside the 0 to 128 range the Apply button accepts; the current
        // fixed flag is still sent with it.
        m_142416_(Button.m_253074_(Component.m_237113_("Normal flight"),
                button -> apply(-1)).m_252987_(f_96543_ / 2 + 4, f_96544_ / 2 + 5, 100, 20).m_253136_());
        final Button mode = m_142416_(Button.m_253074_(
                Component.m_237113_(fixed ? "Fixed altitude" : "Follow terrain"), button -> {
                    // Only the local flag and label change here; nothing is sent until Apply or
                    // Normal flight is pressed.
                    fixed = !fixed;
                    button.m_93666_(Component.m_237113_(fixed ? "Fixed altitude" : "Follow terrain"));
                }).m_252987_(f_96543_ / 2 - 104, f_96544_ / 2 + 32, 208, 20).m_253136_());
        mode.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "Follow terrain: keep this distance above the ground while traveling. "
                        + "Fixed altitude: calculate the height above the unit's current ground once, "
                        + "then retain that world altitude. Obstacles still block movement.")));
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> m_7379_())
                .m_252987_(f_96543_ / 2 - 50, f_96544_ / 2 + 59, 100, 20).m_253136_());
        m_264313_(heightBox);
    }

    private void apply(int height) {
        // When the selection is not ready, the message changes and the screen stays open for a
        // retry. Otherwise the request is sent and m_7379_ is called, the same call Cancel makes.
        final Optional<SelectionSnapshot> ready = ClientSelection.readyForOrder(intended);
        if (ready.isEmpty()) {
            message = "Selection is synchronizing. Try again.";
            return;
        }
        MovementNetwork.sendAltitude(new MovementNetwork.AltitudeRequest(
                f_96541_.f_91073_.m_46472_().m_135782_(), ready.get().state().revision(), height, fixed));
        m_7379_();
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * heightBox is assigned only in m_7856_, so this depends on that method having run first.
     */
    @Override public void m_86600_() { heightBox.m_94120_(); }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The panel spans 166 px either side of the center but is clamped 4 px inside the screen;
        // for example, width 300 gives x from 4 to 296 instead of -16 to 316. It is drawn before
        // the super call, so whatever super draws appears over it.
        graphics.m_280509_(Math.max(4, f_96543_ / 2 - 166), f_96544_ / 2 - 79,
                Math.min(f_96543_ - 4, f_96543_ / 2 + 166), f_96544_ / 2 + 89, 0xDA15202C);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 68, 0xFFFFFF);
        graphics.m_280137_(f_96547_, message, f_96543_ / 2, f_96544_ / 2 - 48, 0xC5D8E5);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
