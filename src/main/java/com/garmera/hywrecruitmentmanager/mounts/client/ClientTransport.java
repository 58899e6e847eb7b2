/*
 * Holds at most one unload order for a selection that contains a custom siege transport, and sends
 * it as a TransportNetwork request once the selection is ready. unload() validates the selection
 * and the point, cancels the pending work of the other client order systems, and stores the order
 * with a 15-second deadline. The end-of-tick handler discards it on a level change, player loss,
 * timeout or intent change. Otherwise it waits until no mount, movement, combat or formation
 * request is in flight.
 */
package com.garmera.hywrecruitmentmanager.mounts.client;

import com.garmera.hywrecruitmentmanager.breaking.client.ClientDigging;
import com.garmera.hywrecruitmentmanager.combat.client.ClientCombat;
import com.garmera.hywrecruitmentmanager.formation.client.ClientFormation;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;
import com.garmera.hywrecruitmentmanager.mounts.siege.TransportNetwork;
import com.garmera.hywrecruitmentmanager.movement.client.ClientMovement;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.client.utils.CommandPickSanitizer;

/** Client half of the mount-carrier unload order. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class ClientTransport {

    private static final long TIMEOUT_NANOS = 15_000_000_000L;
    private static Pending pending;

    /**
     * The level is compared by identity with the client's current level. The deadline is an
     * absolute System.nanoTime value.
     */
    private record Pending(ClientLevel level, List<UUID> intent, Vec3 point, long deadline) {}

    private ClientTransport() {}

    public static void cancelPending() { pending = null; }

    public static void unload(Vec3 point) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()) return;
        List<Entity> selected = ClientSelection.selectedEntities();
        // Requires at least one selected custom siege transport, every selected entity eligible,
        // and no block entities selected. Otherwise nothing is cancelled.
        if (selected.stream().noneMatch(CustomSiegeTransport::supports)
                || selected.stream().anyMatch(e -> !ClientSelection.isEligible(e))
                || !SelectionHandler.getInstance().getSelectedBlockEntities().isEmpty()) return;
        // Drop a point that fails the command-position check.
        if (point != null && !CommandPickSanitizer.isCommandPositionValid(point, 200.0))
            return;
        List<UUID> intended = List.copyOf(ClientSelection.orderIntent());
        if (intended.isEmpty()) return;
        ClientMovement.cancelPending();
        ClientCombat.cancelPending();
        ClientFormation.cancelPending();
        ClientDigging.cancelPreview();
        ClientMount.cancelPending();
        // A new order replaces any earlier one. A null point skips the position check and is
        // passed into the request unchanged.
        pending = new Pending(mc.f_91073_, intended, point, System.nanoTime() + TIMEOUT_NANOS);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || pending == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != pending.level || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || System.nanoTime() > pending.deadline
                || !pending.intent.equals(ClientSelection.orderIntent())) {
            pending = null; return;
        }
        if (ClientMount.hasInFlight() || ClientMovement.hasInFlight()
                || ClientCombat.hasInFlight() || ClientFormation.hasInFlight()) return;
        // Sent with the ready snapshot's revision and cleared only after sending. If the selection
        // never becomes ready, the deadline discards the order.
        Optional<SelectionSnapshot> ready = ClientSelection.readyForOrder(pending.intent);
        if (ready.isEmpty()) return;
        TransportNetwork.send(new TransportNetwork.Request(
                mc.f_91073_.m_46472_().m_135782_(), ready.get().state().revision(), pending.point));
        pending = null;
    }
}
