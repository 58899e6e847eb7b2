/*
 * Offers one button per HybridLocomotion.Mode that at least one selected supported unit allows,
 * and sends the chosen mode for the selection. Units are found through each selected entity's
 * driving entity, so the mob in control is the one checked. A press goes through readyForOrder
 * with the intent captured at construction; if the selection is ready, it sends a
 * LocomotionNetwork.Request with the dimension id, revision and mode.
 */
package com.garmera.hywrecruitmentmanager.movement.client;

import com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats;
import com.garmera.hywrecruitmentmanager.movement.HybridLocomotion;
import com.garmera.hywrecruitmentmanager.movement.network.LocomotionNetwork;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;

public final class LocomotionScreen extends Screen {
    private final List<UUID> intended = ClientSelection.orderIntent();
    private String message = "Choose how selected hybrid units travel.";

    public LocomotionScreen() { super(Component.m_237113_("Travel Mode")); }

    @Override
    protected void m_7856_() {
        // Resolved on every run of this method, so button labels and counts reflect the selection
        // at that moment.
        List<Mob> units = ClientSelection.selectedEntities().stream()
                .map(ClientMountSeats::drivingEntity)
                .filter(Mob.class::isInstance).map(Mob.class::cast).filter(HybridLocomotion::supports).toList();
        // Buttons stack downward from here in 23 px steps (20 px tall plus a 3 px gap).
        int y = f_96544_ / 2 - 43;
        for (HybridLocomotion.Mode mode : HybridLocomotion.Mode.values()) {
            // A mode gets a button only if some unit allows it; with no supported units there are
            // no mode buttons, and Cancel sits at height/2 - 39.
            if (units.stream().noneMatch(unit -> HybridLocomotion.capabilities(unit).allows(mode))) continue;
            // Units already in this mode are counted; for example, two such units append " (2)" to
            // mode.label, and zero adds nothing.
            long count = units.stream().filter(unit -> HybridLocomotion.get(unit) == mode).count();
            Button button = m_142416_(Button.m_253074_(Component.m_237113_(
                    mode.label + (count > 0 ? " (" + count + ")" : "")),
                    pushed -> apply(mode)).m_252987_(f_96543_ / 2 - 100, y, 200, 20).m_253136_());
            button.m_257544_(Tooltip.m_257550_(
                    Component.m_237113_(mode == HybridLocomotion.Mode.AUTO
                            ? "Use each unit's native choice of movement."
                            : "Only selected units that support this movement mode are changed.")));
            y += 23;
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> m_7379_())
                .m_252987_(f_96543_ / 2 - 100, y + 4, 200, 20).m_253136_());
    }

    private void apply(HybridLocomotion.Mode mode) {
        Optional<SelectionSnapshot> ready = ClientSelection.readyForOrder(intended);
        // Leaves the screen open with a retry message, which the render method wraps to the panel
        // width.
        if (ready.isEmpty()) { message = "Selection is synchronizing. Try again."; return; }
        LocomotionNetwork.send(new LocomotionNetwork.Request(f_96541_.f_91073_.m_46472_().m_135782_(),
                ready.get().state().revision(), mode));
        m_7379_();
    }

    @Override public boolean m_7043_() { return false; }

    @Override
    public void m_88315_(GuiGraphics g, int x, int y, float partial) {
        g.m_280509_(Math.max(4, f_96543_ / 2 - 156), f_96544_ / 2 - 90,
                Math.min(f_96543_ - 4, f_96543_ / 2 + 156), f_96544_ / 2 + 89, 0xDA15202C);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 79, 0xFFFFFF);
        // Wraps at 292 px, or at the screen width minus 16 on narrow screens, so long messages
        // stay inside the panel.
        g.m_280554_(f_96547_, Component.m_237113_(message),
                Math.max(8, f_96543_ / 2 - 146), f_96544_ / 2 - 65, Math.min(292, f_96543_ - 16), 0xC5D8E5);
        super.m_88315_(g, x, y, partial);
    }
}
