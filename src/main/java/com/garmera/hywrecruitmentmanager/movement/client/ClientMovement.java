/*
 * Queues movement orders (move, follow, stop, hold, patrol) for the current selection and sends
 * them to the server one request at a time. Entry points build a MovementOrder and pass it to
 * enqueue. enqueue checks the player and the selection, drops orders it replaces, appends a
 * PendingOrder, draws a preview and calls flush. flush sends the head only when digging, combat,
 * formation and mount work is not older or in flight, and marks it InFlight; accept matches the
 * reply by request id, rebuilds previews and flushes again. tick expires stale work after 15
 * seconds and retries flush, and state is reset on level change or logout.
 */
package com.garmera.hywrecruitmentmanager.movement.client;

import com.garmera.hywrecruitmentmanager.breaking.client.ClientDigging;
import com.garmera.hywrecruitmentmanager.combat.client.ClientCombat;
import com.garmera.hywrecruitmentmanager.editor.runtime.EntityInteractionTargets;
import com.garmera.hywrecruitmentmanager.formation.client.ClientFormation;
import com.garmera.hywrecruitmentmanager.formation.network.FormationNetwork;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMount;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats;
import com.garmera.hywrecruitmentmanager.movement.CommandSurface;
import com.garmera.hywrecruitmentmanager.movement.data.MovementAction;
import com.garmera.hywrecruitmentmanager.movement.data.MovementOrder;
import com.garmera.hywrecruitmentmanager.movement.network.MovementNetwork;
import com.garmera.hywrecruitmentmanager.movement.network.MovementRequest;
import com.garmera.hywrecruitmentmanager.movement.network.MovementResponse;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.client.freecam.selection.TargetInfo;
import ydmsama.hundred_years_war.client.utils.CommandPickSanitizer;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class ClientMovement {
    /**
     * The limit counts pending orders plus the one in flight (see enqueue).
     */
    private static final int MAX_PENDING = 64;
    /**
     * 15 seconds, used both for an unanswered request and for the oldest unsent order.
     */
    private static final long TIMEOUT_NANOS = 15_000_000_000L;
    /**
     * Minimum gap of 100 ms between two sends.
     */
    private static final long SEND_INTERVAL_NANOS = 100_000_000L;
    private static final ArrayDeque<PendingOrder> pending = new ArrayDeque<>();
    /**
     * The single request awaiting a reply. It is cleared by a matching reply, by timeout or by
     * reset.
     */
    private static InFlight inFlight;
    /**
     * The level this queue belongs to. While it differs from the current level, accept and flush
     * do nothing and tick resets.
     */
    private static ClientLevel sessionLevel;
    /**
     * Counts up by one per send and is not touched by reset. The value -1 is reserved for replies
     * the server pushes unasked.
     */
    private static long nextRequestId;
    /**
     * Zero means nothing has been sent since the last reset, so the send throttle is skipped.
     */
    private static long lastSendNanos;

    private ClientMovement() {}

    public static boolean hasInFlight() {
        return inFlight != null;
    }

    /**
     * An empty queue reports Long.MAX_VALUE, so any other subsystem's pending work counts as older
     * than ours.
     */
    public static long pendingSince() {
        return pending.isEmpty() ? Long.MAX_VALUE : pending.peekFirst().createdNanos();
    }

    /**
     * Previews of every pending order are cleared before the queue is dropped; the in-flight order
     * is left alone.
     */
    public static void cancelPending() {
        pending.forEach(order -> clearPreview(order.intended()));
        pending.clear();
    }

    public static void formationAccepted(Collection<UUID> members) {
        clearPreview(members);
    }

    /**
     * Only block hits within the sanitized 200-block pick become orders. A feet position with a
     * non-finite coordinate is discarded.
     */
    public static void move(HitResult original, boolean queued) {
        var hit = CommandPickSanitizer.sanitizeCommandHitResult(original, 200.0);
        if (!(hit instanceof BlockHitResult block)) return;
        var position = CommandSurface.feet(Minecraft.m_91087_().f_91073_, block);
        if (Double.isFinite(position.f_82479_) && Double.isFinite(position.f_82480_)
                && Double.isFinite(position.f_82481_)) {
            enqueue(MovementOrder.move(position), queued);
        }
    }

    /**
     * Null or dead targets are ignored. When the hit entity maps to a parent mob, the parent's
     * UUID is followed instead.
     */
    public static void follow(EntityHitResult hit, boolean queued) {
        if (hit == null || !hit.m_82443_().m_6084_()) return;
        var parent = EntityInteractionTargets.mob(hit.m_82443_());
        enqueue(MovementOrder.follow((parent == null ? hit.m_82443_() : parent).m_20148_()), queued);
    }

    /**
     * Only "cancel" and "hold" are recognised, and both replace earlier orders rather than queue.
     * Any other string does nothing.
     */
    public static void command(String command) {
        if ("cancel".equals(command)) {
            enqueue(MovementOrder.stop(), false);
            NativeCommandMessages.show("msg.hyw.cancel", net.minecraft.ChatFormatting.GRAY, false);
        }
        if ("hold".equals(command)) {
            enqueue(MovementOrder.hold(), false);
            NativeCommandMessages.show("msg.hyw.hold", net.minecraft.ChatFormatting.BLUE, true);
        }
    }

    /**
     * Uses the same sanitizing as move, but without the finite-coordinate check.
     */
    public static void patrol(BlockHitResult hit, boolean queued) {
        var ground = CommandPickSanitizer.sanitizeCommandHitResult(hit, 200.0);
        if (ground instanceof BlockHitResult sanitized) {
            enqueue(MovementOrder.patrol(CommandSurface.feet(Minecraft
                    .m_91087_().f_91073_, sanitized)), queued);
        }
    }

    /**
     * Validates the player and the selection, drops the orders this one replaces, checks capacity,
     * then appends, previews and tries to send.
     */
    private static void enqueue(MovementOrder order, boolean queued) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()) return;
        // A new level means the queue belongs to an old session, so it is reset before use.
        if (sessionLevel != mc.f_91073_) reset(mc.f_91073_);
        var intended = ClientSelection.orderIntent();
        if (!ClientMount.hasManagedSelection() || intended.isEmpty()) return;
        var selection = SelectionHandler.getInstance();
        // Mixed selections are refused: any selected entity that is not eligible, or any selected
        // block entity, blocks the order.
        if (ClientSelection.selectedEntities().stream().anyMatch(e -> !ClientSelection.isEligible(e))
                || !selection.getSelectedBlockEntities().isEmpty()) {
            show(Component.m_237115_("mount.hyw_recruitment_manager.reason.mixed_unmanaged"));
            return;
        }
        // A replacing order cancels previews and pending work in the other command subsystems so
        // they cannot run after it.
        if (!queued) {
            ClientDigging.cancelPreview();
            ClientFormation.cancelPending();
            ClientCombat.cancelPending();
            ClientMount.cancelPending();
        }
        discardChangedSelection(intended);
        // A direct order or a STOP removes earlier pending orders for the same intent; a queued
        // order of another kind goes behind them.
        if (!queued || order.action() == MovementAction.STOP)
            pending.removeIf(previous -> previous.intended().equals(intended));
        // For example, 63 pending plus 1 in flight makes 64, so the order is rejected and its
        // preview cleared.
        if (pending.size() + (inFlight == null ? 0 : 1) >= MAX_PENDING) {
            show(Component.m_237115_("movement.hyw_recruitment_manager.queue_full"));
            clearPreview(intended);
            return;
        }
        // Captures the dimension and a copy of the intent, so a later selection change can be
        // detected by list equality.
        pending.addLast(new PendingOrder(mc.f_91073_.m_46472_().m_135782_(),
                List.copyOf(intended), order, queued, System.nanoTime()));
        renderPreview(order, queued);
        flush();
    }

    /**
     * Draws the client-side markers for an order before the server answers.
     */
    private static void renderPreview(MovementOrder order, boolean queued) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        var handler = SelectionHandler.getInstance();
        if (!queued) SelectionHandler.clearPatrolPoints();
        Entity followed = null;
        // The follow target is found by UUID among the level's entities. If it is not loaded,
        // follow markers are skipped.
        if (order.action() == MovementAction.FOLLOW) {
            for (var candidate : mc.f_91073_.m_104735_()) {
                if (candidate.m_20148_().equals(order.followTarget())) {
                    followed = candidate;
                    break;
                }
            }
        }
        // Several selected entities can map to the same command unit, for example riders, so each
        // unit is processed once.
        var included = new HashSet<UUID>();
        for (var selected : ClientSelection.selectedEntities()) {
            var unit = ClientMountSeats.commandUnit(selected);
            if (!included.add(unit.m_20148_())) continue;
            // A replacing order first wipes this unit's old markers, including attack targets, for
            // every entity that maps to the unit.
            if (!queued || order.action() == MovementAction.STOP) {
                clearPreview(List.of(unit.m_20148_()));
                for (var previous : List.copyOf(handler.getCombinedTargetMap().keySet()))
                    if (ClientMountSeats.commandUnit(previous).m_20148_().equals(unit.m_20148_())) {
                        handler.clearAllTargetPos(previous);
                        handler.clearAllFollowTargets(previous);
                        handler.clearAllTargets(previous);
                        handler.clearAllAttackTargetPos(previous);
                    }
            }
            if (order.action() == MovementAction.MOVE) {
                // Units in a formation group record a "formTarget", others a plain "target".
                var type = FormationNetwork.group(unit) == null ? "target" : "formTarget";
                ClientWaypointOrder.record(unit, new TargetInfo(type, CommandSurface
                        .support(order.target()), null), queued);
                updateMoveTarget(unit, order.target());
            } else if (order.action() == MovementAction.PATROL) {
                handler.updatePatrolPoint(unit, CommandSurface.support(order.target()));
            } else if (order.action() == MovementAction.FOLLOW && followed != null) {
                ClientWaypointOrder.record(unit, new TargetInfo("followTarget", null, followed), queued);
                handler.updateFollowTarget(unit, followed);
            }
        }
    }

    /**
     * Handles both unsolicited route pushes (id -1) and replies to the request in flight.
     */
    public static void accept(MovementResponse response) {
        var mc = Minecraft.m_91087_();
        // A push arriving before any session has started begins one on the current level so it is
        // not ignored.
        if (sessionLevel == null && mc.f_91073_ != null && response.requestId() == -1L) reset(mc.f_91073_);
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || mc.f_91073_ != sessionLevel) return;
        if (response.requestId() == -1L) {
            // Units with null orders have no route left, so only their previews are cleared; the
            // others are rebuilt from the server's list.
            for (var unit : response.units()) {
                if (unit.orders() == null) clearPreview(List.of(unit.entityId()));
                else synchronizeRoute(unit);
            }
            return;
        }
        // Replies that do not match the current request id are ignored.
        if (inFlight == null || inFlight.requestId() != response.requestId()) return;
        var acknowledged = inFlight.order();
        // inFlight is cleared before the final flush so the next pending order can be sent.
        inFlight = null;
        if (response.result() == MovementResponse.Result.APPLIED
                || response.result() == MovementResponse.Result.PARTIAL) {
            show(Component.m_237110_("movement.hyw_recruitment_manager.summary", response.acceptedCount(),
                    response.failedCount(), response.skippedCount()));
            clearFailedPreviews(response);
            if (acknowledged.order().action() == MovementAction.STOP) clearPreview(acknowledged.intended());
            response.units().stream().filter(u -> u.orders() != null).forEach(ClientMovement::synchronizeRoute);
            // Only for direct orders: combat is told which accepted units had their orders
            // replaced.
            if (!acknowledged.queued()) ClientCombat.ordersReplaced(response.units().stream()
                    .filter(unit -> unit.status().accepted()).map(MovementResponse.UnitResult::entityId).toList());
        } else {
            show(Component.m_237110_("movement.hyw_recruitment_manager.rejected", Component.m_237115_(
                    "movement.hyw_recruitment_manager.result." + response.result().id())));
            // On rejection, every pending order for the same intent is dropped along with the
            // preview.
            pending.removeIf(order -> order.intended().equals(acknowledged.intended()));
            clearPreview(acknowledged.intended());
        }
        flush();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so the work happens once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        // This also starts a session on the first tick in a new level, because sessionLevel then
        // differs from the current level.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || mc.f_91073_ != sessionLevel) {
            reset(mc.f_91073_);
            return;
        }
        if (pending.isEmpty() && inFlight == null) return;
        discardChangedSelection(ClientSelection.orderIntent());
        var now = System.nanoTime();
        // A request left unanswered too long clears everything, including the queue behind it.
        if (inFlight != null && now - inFlight.sentNanos() > TIMEOUT_NANOS) {
            clearPreview(inFlight.order().intended());
            pending.forEach(order -> clearPreview(order.intended()));
            pending.clear();
            inFlight = null;
            show(Component.m_237115_("movement.hyw_recruitment_manager.timeout"));
            return;
        }
        var oldest = pending.peekFirst();
        // Orders are appended in creation order, so only the head needs an age check.
        if (oldest != null && now - oldest.createdNanos() > TIMEOUT_NANOS) {
            pending.forEach(order -> clearPreview(order.intended()));
            pending.clear();
            show(Component.m_237115_("movement.hyw_recruitment_manager.timeout"));
            return;
        }
        flush();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset(null);
    }

    /**
     * Sends at most one order, and only when nothing in another subsystem should go first.
     */
    private static void flush() {
        // Yields while digging has pending work, or while combat or formation has pending work
        // older than ours.
        if (ClientDigging.hasPending() || ClientCombat.pendingSince() < pendingSince()
                || ClientFormation.pendingSince() < pendingSince()) return;
        if (inFlight != null || pending.isEmpty() || ClientFormation.hasInFlight()
                || ClientCombat.hasInFlight() || ClientMount.hasInFlight()) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || mc.f_91073_ != sessionLevel) return;
        var order = pending.peekFirst();
        // A head order recorded in another dimension means the session is stale, so the queue is
        // reset.
        if (!order.dimension().equals(mc.f_91073_.m_46472_().m_135782_())) {
            reset(mc.f_91073_);
            return;
        }
        // Waits until the selection is ready; its state revision goes with the request.
        var ready = ClientSelection.readyForOrder(order.intended());
        if (ready.isEmpty()) return;
        var now = System.nanoTime();
        // For example, a send 60 ms after the last one waits, and tick retries on a later tick.
        if (lastSendNanos != 0L && now - lastSendNanos < SEND_INTERVAL_NANOS) return;
        // The order leaves the queue only after every check has passed; otherwise it stays for the
        // next attempt.
        pending.removeFirst();
        var requestId = nextRequestId++;
        inFlight = new InFlight(requestId, order, now);
        lastSendNanos = now;
        MovementNetwork.send(new MovementRequest(order.dimension(),
                ready.get().state().revision(), requestId, order.queued(), order.order()));
    }

    /**
     * Lists are compared with equals, so the same UUIDs in a different order also count as a
     * change. At most one message is shown, however many orders are dropped.
     */
    private static void discardChangedSelection(List<UUID> current) {
        boolean changed = false;
        for (var iterator = pending.iterator(); iterator.hasNext();) {
            var order = iterator.next();
            if (!order.intended().equals(current)) {
                iterator.remove();
                clearPreview(order.intended());
                changed = true;
            }
        }
        if (changed) show(Component.m_237115_("movement.hyw_recruitment_manager.selection_changed"));
    }

    /**
     * Units that were not accepted lose their previews, except those with status NATIVE_HYW. Only
     * the first such status is reported.
     */
    private static void clearFailedPreviews(MovementResponse response) {
        var cleared = response.units().stream()
                .filter(unit -> !unit.status().accepted()
                        && unit.status() != MovementResponse.UnitStatus.NATIVE_HYW)
                .map(MovementResponse.UnitResult::entityId).toList();
        clearPreview(cleared);
        response.units().stream().filter(unit -> !unit.status().accepted()
                && unit.status() != MovementResponse.UnitStatus.NATIVE_HYW).findFirst()
                .ifPresent(unit -> show(Component.m_237110_("movement.hyw_recruitment_manager.rejected",
                        Component.m_237115_("movement.hyw_recruitment_manager.status." + unit.status().id()))));
    }

    /**
     * An entry matches when its own UUID, its command unit or (for targets) its driving entity is
     * in the set.
     */
    private static void clearPreview(Collection<UUID> ids) {
        if (ids.isEmpty()) return;
        var set = new HashSet<>(ids);
        var handler = SelectionHandler.getInstance();
        // Iterates over a copy of each key set, because the clearing calls may change the maps.
        for (var entity : List.copyOf(handler.getPatrolPointsMap().keySet()))
            if (set.contains(entity.m_20148_())
                    || set.contains(ClientMountSeats.commandUnit(entity).m_20148_()))
                handler.clearAllPatrolPoints(entity);
        for (var entity : List.copyOf(handler.getCombinedTargetMap().keySet()))
            if (set.contains(entity.m_20148_())
                    || set.contains(ClientMountSeats.commandUnit(entity).m_20148_())
                    || set.contains(ClientMountSeats.drivingEntity(entity).m_20148_())) {
                handler.clearAllTargetPos(entity);
                handler.clearAllFollowTargets(entity);
            }
    }

    /**
     * Replaces a unit's preview with the server's order list, replayed in order. An unloaded unit
     * just has its preview cleared, and an unloaded follow target is skipped.
     */
    private static void synchronizeRoute(MovementResponse.UnitResult state) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || state.orders() == null) return;
        clearPreview(List.of(state.entityId()));
        Entity unit = null;
        for (var entity : mc.f_91073_.m_104735_()) {
            if (entity.m_20148_().equals(state.entityId())) {
                unit = entity;
                break;
            }
        }
        if (unit == null) return;
        var handler = SelectionHandler.getInstance();
        for (var order : state.orders()) {
            if (order.action() == MovementAction.MOVE) {
                updateMoveTarget(unit, order.target());
            } else if (order.action() == MovementAction.PATROL) {
                handler.updatePatrolPoint(unit, CommandSurface.support(order.target()));
            } else if (order.action() == MovementAction.FOLLOW) {
                for (var target : mc.f_91073_.m_104735_()) {
                    if (target.m_20148_().equals(order.followTarget())) {
                        handler.updateFollowTarget(unit, target);
                        break;
                    }
                }
            }
        }
    }

    private static void show(Component message) {
        var player = Minecraft.m_91087_().f_91074_;
        // Shown as an overlay message rather than a chat line.
        if (player != null) player.m_5661_(message, true);
    }

    private static void updateMoveTarget(Entity unit, net.minecraft.world.phys.Vec3 destination) {
        var handler = SelectionHandler.getInstance();
        var support = CommandSurface.support(destination);
        // Points that the waypoint history marks as attack destinations keep their attack marker.
        if (ClientWaypointOrder.isAttackDestination(unit, support)) return;
        if (FormationNetwork.group(unit) != null) handler.updateFormTargetPos(unit, support);
        else handler.updateTargetPos(unit, support);
    }

    /**
     * Also resets the waypoint history. nextRequestId keeps counting across resets.
     */
    private static void reset(ClientLevel level) {
        ClientWaypointOrder.reset(level);
        pending.clear();
        inFlight = null;
        sessionLevel = level;
        lastSendNanos = 0L;
    }

    /**
     * Snapshot taken at enqueue time; createdNanos drives the timeouts and the comparison with
     * other subsystems.
     */
    private record PendingOrder(ResourceLocation dimension, List<UUID> intended,
                               MovementOrder order, boolean queued, long createdNanos) {
    }

    private record InFlight(long requestId, PendingOrder order, long sentNanos) {
    }
}
