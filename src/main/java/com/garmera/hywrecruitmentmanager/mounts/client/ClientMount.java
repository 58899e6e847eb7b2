/*
 * Queues mount orders (board, dismount, seat, autonomy toggle) built from the current selection
 * and sends them to the server one at a time. enqueue() validates the player, the selection and
 * the request shape, cancels the other client order systems, and appends a Pending entry. flush()
 * sends the head only when nothing is in flight anywhere and the selection is ready, then keeps it
 * as InFlight. accept() matches responses by request id and flushes again. The end-of-tick handler
 * prunes stale orders and enforces a timeout. All state belongs to sessionLevel.
 */
package com.garmera.hywrecruitmentmanager.mounts.client;

import com.garmera.hywrecruitmentmanager.breaking.client.ClientDigging;
import com.garmera.hywrecruitmentmanager.combat.client.ClientCombat;
import com.garmera.hywrecruitmentmanager.formation.client.ClientFormation;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.mounts.network.MountNetwork;
import com.garmera.hywrecruitmentmanager.mounts.network.MountRequest;
import com.garmera.hywrecruitmentmanager.mounts.network.MountResponse;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;
import com.garmera.hywrecruitmentmanager.mounts.siege.NativeSiegeService;
import com.garmera.hywrecruitmentmanager.movement.client.ClientMovement;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.garmera.hywrecruitmentmanager.selection.state.SelectionState;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/** Client mount order queue and request/response handshake. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class ClientMount {

    /**
     * The in-flight order counts as one slot, so at most 63 orders can queue behind it.
     */
    private static final int MAX_PENDING = 64;
    private static final long TIMEOUT_NANOS = 15_000_000_000L;

    private static final ArrayDeque<Pending> pending = new ArrayDeque<>();
    private static ClientLevel sessionLevel;
    private static InFlight inFlight;
    /**
     * Incremented once per sent request. accept() compares a response's id with inFlight, and
     * treats -1 as a standalone reason message.
     */
    private static long nextRequestId;

    private ClientMount() {}

    /**
     * True when any selected eligible entity counts as managed. Any eligible entity that is not a
     * BaseCombatEntity qualifies outright.
     */
    public static boolean hasManagedSelection() {
        return ClientSelection.selectedEntities().stream().anyMatch(entity -> {
            if (!ClientSelection.isEligible(entity)) return false;
            // Unpaired HYW units only count when they ride an autonomous
            // carrier or belong to a custom siege transport.
            if (entity instanceof BaseCombatEntity
                    && !ClientMountSeats.isManagedPairMember(entity)) {
                Entity vehicle = entity.m_20202_();
                return (vehicle instanceof Mob carrier
                                && CarrierState.autonomous(carrier))
                        || CustomSiegeTransport.supports(entity)
                        || CustomSiegeTransport.supports(entity.m_20202_());
            }
            return true;
        });
    }

    /**
     * Example: two selected entries sharing one UUID give a distinct count of 1 against a size of
     * 2, so the order is refused.
     */
    private static boolean allSelectedEligible() {
        var selected = ClientSelection.selectedEntities();
        return !selected.isEmpty() && selected.size() <= SelectionState.MAX_SELECTED
                && selected.stream().map(Entity::m_20148_).distinct().count() == selected.size()
                && selected.stream().allMatch(ClientSelection::isEligible)
                && SelectionHandler.getInstance().getSelectedBlockEntities().isEmpty();
    }

    public static boolean hasInFlight() { return inFlight != null; }

    public static void cancelPending() {
        pending.clear();
        ClientTransport.cancelPending();
    }

    public static void board(UUID mount) {
        enqueue(MountRequest.Action.BOARD, mount, null);
    }

    public static void dismount() { enqueue(MountRequest.Action.DISMOUNT, null, null); }

    public static void seat(SeatSpec seat) { enqueue(MountRequest.Action.SEAT, null, seat); }

    public static void autonomous() {
        enqueue(MountRequest.Action.AUTONOMOUS, null, null);
    }

    /**
     * Whether the entity is, or rides, a non-siege mob carrier whose first
     * passenger is a managed or native horse rider.
     */
    public static boolean canToggleAutonomous(Entity entity) {
        // The carrier is m_20202_() when that is a Mob, otherwise the entity itself. The rider
        // tested is element 0 of the carrier's m_20197_().
        Entity carrier = entity.m_20202_() instanceof Mob ? entity.m_20202_() : entity;
        return carrier instanceof Mob mob
                && !NativeSiegeService.isSiege(mob)
                && !mob.m_20197_().isEmpty()
                && mob.m_20197_().get(0) instanceof Mob rider
                && (ClientMountSeats.binding(rider).isPresent()
                        || ClientMountSeats.nativeHorsePair(rider));
    }

    private static void enqueue(MountRequest.Action action, UUID mount, SeatSpec seat) {
        Minecraft mc = Minecraft.m_91087_();
        // A level other than sessionLevel starts a fresh session, discarding any queue and
        // in-flight order from the old level.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()) return;
        if (mc.f_91073_ != sessionLevel) reset(mc.f_91073_);
        if (!allSelectedEligible()) { showReason("mixed_unmanaged"); return; }
        List<UUID> intended = List.copyOf(ClientSelection.orderIntent());
        if (intended.isEmpty()) return;
        // Constructs a MountRequest with zero revision and id only to run its constructor checks.
        // An IllegalArgumentException aborts the order before anything else is cancelled or
        // queued.
        try {
            new MountRequest(mc.f_91073_.m_46472_().m_135782_(), 0L, 0L,
                    action, mount, seat);
        } catch (IllegalArgumentException e) {
            showReason("invalid_request");
            return;
        }

        // Newest mount order always wins over predecessors from the old intent.
        // Seat packets overwrite one another; other actions remain FIFO.
        ClientMovement.cancelPending();
        com.garmera.hywrecruitmentmanager.breaking.client
                .ClientDigging.cancelPreview();
        com.garmera.hywrecruitmentmanager.formation.client
                .ClientFormation.cancelPending();
        com.garmera.hywrecruitmentmanager.combat.client
                .ClientCombat.cancelPending();
        ClientTransport.cancelPending();
        // Example: with orders queued for intents A and B and a new order for B, only the B
        // entries survive. A new SEAT order also drops earlier SEAT entries.
        pending.removeIf(p -> !p.intended().equals(intended));
        if (action == MountRequest.Action.SEAT)
            pending.removeIf(p -> p.action() == MountRequest.Action.SEAT);
        // Capacity is measured after pruning, so removed entries free their slots for this order.
        if (pending.size() + (inFlight == null ? 0 : 1) >= MAX_PENDING) {
            showReason("queue_full"); return;
        }

        pending.addLast(new Pending(mc.f_91073_.m_46472_().m_135782_(), intended,
                action, mount, seat, System.nanoTime()));
        flush();
    }

    private static void flush() {
        // Hold mount orders while a digging preview is still pending.
        if (ClientDigging.hasPending()) return;
        // Only one request is in flight across mount, movement, formation and combat. While any of
        // them waits, the queue resumes on a later tick or response.
        if (pending.isEmpty() || inFlight != null || ClientMovement.hasInFlight()
                || com.garmera.hywrecruitmentmanager.formation.client
                        .ClientFormation.hasInFlight()
                || com.garmera.hywrecruitmentmanager.combat.client
                        .ClientCombat.hasInFlight()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || mc.f_91073_ != sessionLevel) return;

        Pending next = pending.peekFirst();
        if (!next.dimension().equals(mc.f_91073_.m_46472_().m_135782_())) {
            reset(mc.f_91073_); return;
        }
        Optional<SelectionSnapshot> ready = ClientSelection.readyForOrder(next.intended());
        if (ready.isEmpty()) return; // keep waiting until the selection is ready.

        // The id is consumed only once the selection is ready. The sent request carries that
        // snapshot's revision instead of the zero used in enqueue().
        final long id = nextRequestId++;
        pending.removeFirst();
        inFlight = new InFlight(id, next, System.nanoTime());
        MountNetwork.send(new MountRequest(next.dimension(),
                ready.get().state().revision(), id,
                next.action(), next.mount(), next.seat()));
    }

    public static void accept(MountResponse response) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || mc.f_91073_ != sessionLevel) return;
        if (response.requestId() == -1L) { showReason(response.reason()); return; }
        // A reply for any other id is ignored, so a late response after a timeout cannot clear a
        // newer in-flight order.
        if (inFlight == null || inFlight.requestId() != response.requestId()) return;

        Pending acknowledged = inFlight.order();
        inFlight = null;
        // Acceptance reports only units with an applied status to movement and combat. Rejection
        // drops the queued orders sharing this intent and shows the first unit status, or the
        // overall reason when there are no units.
        if (response.accepted()) {
            List<UUID> applied = response.units().stream()
                    .filter(unit -> acceptedStatus(unit.status()))
                    .map(MountResponse.UnitResult::entityId)
                    .toList();
            ClientMovement.formationAccepted(applied);
            com.garmera.hywrecruitmentmanager.combat.client
                    .ClientCombat.ordersReplaced(applied);
        } else {
            pending.removeIf(p -> p.intended().equals(acknowledged.intended()));
            showReason(response.units().stream().map(MountResponse.UnitResult::status)
                    .findFirst().orElse(response.reason()));
        }
        flush();
    }

    private static boolean acceptedStatus(String status) {
        return switch (status) {
            case "boarded", "approaching", "dismounted", "seat_changed",
                    "native_hyw", "autonomous_on", "autonomous_off" -> true;
            default -> false;
        };
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || mc.f_91073_ != sessionLevel) { reset(mc.f_91073_); return; }
        if (pending.isEmpty() && inFlight == null) return;

        List<UUID> intended = ClientSelection.orderIntent();
        boolean eligible = allSelectedEligible();
        // A changed intent or an ineligible selection drops every queued order. The in-flight
        // order is left to its response or to the timeout.
        if (pending.removeIf(order -> !order.intended().equals(intended) || !eligible))
            showReason("selection_changed");
        long now = System.nanoTime();
        // A timeout on either the in-flight request or the oldest queued order abandons
        // everything. Because inFlight is cleared, its late response then fails the id check.
        if ((inFlight != null
                && now - inFlight.sentNanos() > TIMEOUT_NANOS)
                || (!pending.isEmpty()
                && now - pending.peekFirst().createdNanos() > TIMEOUT_NANOS)) {
            inFlight = null; pending.clear(); showReason("timeout"); return;
        }
        flush();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { reset(null); }

    private static void showReason(String reason) {
        var player = Minecraft.m_91087_().f_91074_;
        if (player != null) player.m_5661_(Component.m_237115_("mount.hyw_recruitment_manager.reason." + reason), true);
    }

    private static void reset(ClientLevel level) {
        sessionLevel = level;
        pending.clear();
        inFlight = null;
    }

    private record Pending(ResourceLocation dimension, List<UUID> intended,
                           MountRequest.Action action, UUID mount,
                           SeatSpec seat, long createdNanos) {}
    private record InFlight(long requestId, Pending order, long sentNanos) {}
}
