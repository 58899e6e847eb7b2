/*
 * Queues combat commands for the current selection on the client and sends them to the server as
 * CombatRequest packets, one at a time. The commands are attack, attack-move, stance, stop, point
 * and the three modes. enqueue checks the selection and the arguments, drops stale orders and
 * records waypoint previews. flush then sends the head of the queue once the digging, movement,
 * formation and mount clients are idle and hold no older order. accept matches each reply by
 * request id, updates the SelectionHandler previews for the units that applied the order, and
 * flushes again. tick drops orders when the selection changes and times them out; all state is
 * static and is reset per level or on logout.
 */
package com.garmera.hywrecruitmentmanager.combat.client;

import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.combat.loadout.ManagedLoadouts;
import com.garmera.hywrecruitmentmanager.combat.network.CombatNetwork;
import com.garmera.hywrecruitmentmanager.combat.network.CombatRequest;
import com.garmera.hywrecruitmentmanager.combat.network.CombatResponse;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMount;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats;
import com.garmera.hywrecruitmentmanager.movement.CommandSurface;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.garmera.hywrecruitmentmanager.selection.state.SelectionState;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.client.freecam.selection.TargetInfo;
import ydmsama.hundred_years_war.client.utils.CommandPickSanitizer;
import ydmsama.hundred_years_war.main.entity.utils.AttackStrategy;
import ydmsama.hundred_years_war.main.entity.utils.CombatFormMode;
import ydmsama.hundred_years_war.main.entity.utils.RangedAttackMode;
import ydmsama.hundred_years_war.main.entity.utils.ShieldUseMode;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class ClientCombat {
    /**
     * MAX_PENDING caps queued orders plus the one in flight. TIMEOUT_NANOS is 15 seconds and
     * applies both to the age of the in-flight request and to the age of the oldest pending order.
     */
    private static final int MAX_PENDING = 64; private static final long TIMEOUT_NANOS = 15_000_000_000L;
    /**
     * sessionLevel is the level this queue belongs to, and any mismatch resets the queue.
     * inFlightSuperseded marks an order cancelled after it was sent, so its later acceptance does
     * not redraw previews. nextRequestId is never reset, so ids keep rising across sessions.
     */
    private static final ArrayDeque<Pending> pending = new ArrayDeque<>(); private static ClientLevel sessionLevel; private static InFlight inFlight; private static boolean inFlightSuperseded; private static long nextRequestId;
    private ClientCombat() {}

    public static boolean hasGenericSelection() { return ClientMount.hasManagedSelection(); }

    /**
     * Needs a non-empty selection of at most MAX_SELECTED entities, all passing isEligible, with
     * no selected block entities. UUIDs must also be unique: two entities sharing one UUID give a
     * distinct count of 1 against a size of 2, so the check fails.
     */
    private static boolean allSelectedEligible() { var selected = ClientSelection.selectedEntities(); return !selected.isEmpty() && selected.size() <= SelectionState.MAX_SELECTED && selected.stream().map(Entity::m_20148_).distinct().count() == selected.size() && selected.stream().allMatch(ClientSelection::isEligible) && SelectionHandler.getInstance().getSelectedBlockEntities().isEmpty(); }

    public static boolean hasInFlight() { return inFlight != null; }
    /**
     * Returns Long.MAX_VALUE when the queue is empty, so an empty queue never counts as older in a
     * `<` comparison against another queue's head.
     */
    public static long pendingSince() { return pending.isEmpty() ? Long.MAX_VALUE : pending.peekFirst().createdNanos(); }
    /**
     * Clears only the queued orders; a request already sent stays tracked but is flagged so that
     * its reply changes no previews.
     */
    public static void cancelPending() { pending.clear(); if (inFlight != null) inFlightSuperseded = true; }

    public static void attack(HitResult result, boolean queued) {
        // Rejects anything other than an entity hit on a LivingEntity that passes m_6084_.
        if (!(result instanceof EntityHitResult hit) || !(hit.m_82443_() instanceof LivingEntity) || !hit.m_82443_().m_6084_()) { showReason("invalid_target"); return; }
        enqueue(CombatRequest.Action.ATTACK, hit.m_82443_().m_20148_(), null, null, queued);
    }

    public static void attackMove(HitResult result, boolean queued) {
        // The pick goes through CommandPickSanitizer with 200d. Only a block hit survives, and its
        // feet position from CommandSurface becomes the order position.
        HitResult sanitized = CommandPickSanitizer.sanitizeCommandHitResult(result, 200d);
        if (!(sanitized instanceof BlockHitResult hit)) { showReason("invalid_destination"); return; }
        var level = Minecraft.m_91087_().f_91073_;
        var position = CommandSurface.feet(level, hit);
        enqueue(CombatRequest.Action.ATTACK_MOVE, null, position, null, queued);
    }

    public static void stance(AttackStrategy strategy) {
        if (strategy == null) return;
        // Maps the strategy to the CombatStance with the same id. A null strategy is ignored
        // silently, an unknown one shows invalid_stance, and stances are never queued.
        for (CombatStance stance : CombatStance.values()) if (stance.id().equals(strategy.getId())) { enqueue(CombatRequest.Action.STANCE, null, null, stance, false); return; }
        showReason("invalid_stance");
    }

    public static void stop() { enqueue(CombatRequest.Action.STOP, null, null, null, false); }
    public static void attackPoint(Vec3 position, boolean queued) {
        // A null position means clearing the point, which is always sent unqueued.
        if (position == null) { enqueue(CombatRequest.Action.CLEAR_POINT, null, null, null, false); return; }
        enqueue(CombatRequest.Action.POINT, null, position, null, queued);
    }
    /**
     * Mode actions carry the mode id in the extra int. All other actions pass -1 through the
     * five-argument overload.
     */
    public static void shieldMode(ShieldUseMode mode) { if (mode != null) enqueue(CombatRequest.Action.SHIELD_MODE, null, null, null, false, mode.getId()); }
    public static void rangedMode(RangedAttackMode mode) { if (mode != null) enqueue(CombatRequest.Action.RANGED_MODE, null, null, null, false, mode.getId()); }
    public static void formMode(CombatFormMode mode) { if (mode != null) enqueue(CombatRequest.Action.FORM_MODE, null, null, null, false, mode.getId()); }

    /**
     * True if any selected entity, or any entity returned by its m_20197_, is a Mob for which
     * ManagedLoadouts is enabled.
     */
    public static boolean loadoutSelection() { return ClientSelection.selectedEntities().stream().flatMap(unit -> java.util.stream.Stream.concat(java.util.stream.Stream.of(unit), unit.m_20197_().stream())).filter(Mob.class::isInstance).map(Mob.class::cast).anyMatch(ManagedLoadouts::enabled); }

    private static void enqueue(CombatRequest.Action action, UUID target, Vec3 position, CombatStance stance, boolean queued) {
        enqueue(action, target, position, stance, queued, -1);
    }

    private static void enqueue(CombatRequest.Action action, UUID target, Vec3 position, CombatStance stance, boolean queued, int mode) {
        // Drops the order silently when there is no level or no player, or when the player fails
        // m_6084_.
        var minecraft = Minecraft.m_91087_(); if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_()) return;
        // A new level resets the queue, so orders built for the old level are never sent.
        if (minecraft.f_91073_ != sessionLevel) reset(minecraft.f_91073_);
        if (!allSelectedEligible()) { showReason("mixed_unmanaged"); return; }
        // Snapshots the intent so queued orders can later be matched against the current
        // selection; an empty intent drops the order silently.
        var intended = List.copyOf(ClientSelection.orderIntent()); if (intended.isEmpty()) return;
        // Building a throwaway request validates the arguments before queueing
        try { new CombatRequest(minecraft.f_91073_.m_46472_().m_135782_(), 0L, 0L, action, target, position, stance, queued, mode); } catch (IllegalArgumentException ignored) { showReason("invalid_destination"); return; }
        // An unqueued order that replaces orders cancels the digging preview and the pending
        // orders of the other clients, so none of their older orders is sent after this one.
        if (!queued && replacesOrders(action)) {
            com.garmera.hywrecruitmentmanager.breaking.client.ClientDigging.cancelPreview();
            com.garmera.hywrecruitmentmanager.movement.client.ClientMovement.cancelPending();
            com.garmera.hywrecruitmentmanager.formation.client.ClientFormation.cancelPending();
            com.garmera.hywrecruitmentmanager.mounts.client.ClientMount.cancelPending();
        }
        // Pending orders built for a different intent are stale and are dropped.
        pending.removeIf(order -> !order.intended().equals(intended));
        // Clears the queue without touching the request in flight; that request is flagged as
        // superseded through cancelPending only when another client cancels it.
        if (!queued && replacesOrders(action)) pending.clear();
        // The request in flight counts toward the cap: with 63 pending and one in flight, 64 >=
        // 64, so the order is refused.
        if (pending.size() + (inFlight == null ? 0 : 1) >= MAX_PENDING) { showReason("queue_full"); return; }
        pending.addLast(new Pending(minecraft.f_91073_.m_46472_().m_135782_(), intended, action, target, position, stance, queued, mode, System.nanoTime()));
        // Attack and attack-move record a waypoint preview per unit at once, before the server
        // answers.
        if (action == CombatRequest.Action.ATTACK_MOVE || action == CombatRequest.Action.ATTACK) {
            // Resolves the target UUID to a loaded entity; it stays null when that entity is not
            // loaded on the client.
            var picked = target == null ? null : java.util.stream.StreamSupport.stream(minecraft.f_91073_.m_104735_().spliterator(), false).filter(entity -> entity.m_20148_().equals(target)).findFirst().orElse(null);
            for (var selected : ClientSelection.selectedEntities()) {
                var unit = ClientMountSeats.commandUnit(selected);
                // The type strings chosen here are the same ones that clearCombatPreview and
                // completeCombatPreview remove. Attack-move uses formAttackTarget when
                // FormationNetwork.group finds a group for the unit.
                String type = action == CombatRequest.Action.ATTACK ? "entityTarget" : (com.garmera.hywrecruitmentmanager.formation.network.FormationNetwork.group(unit) == null ? "attackTarget" : "formAttackTarget");
                com.garmera.hywrecruitmentmanager.movement.client.ClientWaypointOrder.record(unit, new TargetInfo(type, position == null ? null : CommandSurface.support(position), picked), queued);
            }
        }
        flush();
    }

    /**
     * STANCE, CLEAR_POINT and the mode actions add to the current orders; every other action
     * replaces them.
     */
    private static boolean replacesOrders(CombatRequest.Action action) {
        return action != CombatRequest.Action.STANCE && action != CombatRequest.Action.CLEAR_POINT && !action.isMode();
    }

    /**
     * Sends only when no digging order is pending, nothing is in flight here or in movement,
     * formation or mounts, and the session level still matches.
     */
    private static void flush() {
        if (com.garmera.hywrecruitmentmanager.breaking.client.ClientDigging.hasPending()) return;
        if (pending.isEmpty() || inFlight != null || com.garmera.hywrecruitmentmanager.movement.client.ClientMovement.hasInFlight() || com.garmera.hywrecruitmentmanager.formation.client.ClientFormation.hasInFlight() || com.garmera.hywrecruitmentmanager.mounts.client.ClientMount.hasInFlight()) return;
        // Keeps creation order across the queues. For example, a movement order created at t=100
        // and a combat head created at t=200 gives 100 < 200, so combat waits for movement to go
        // first.
        if (com.garmera.hywrecruitmentmanager.movement.client.ClientMovement.pendingSince() < pendingSince() || com.garmera.hywrecruitmentmanager.formation.client.ClientFormation.pendingSince() < pendingSince()) return;
        var minecraft = Minecraft.m_91087_(); if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_() || minecraft.f_91073_ != sessionLevel) return;
        // A head from another dimension means the session moved on, so the whole queue is reset
        // instead of being sent.
        var next = pending.peekFirst(); if (!next.dimension().equals(minecraft.f_91073_.m_46472_().m_135782_())) { reset(minecraft.f_91073_); return; }
        // If the selection is not ready, the head stays queued and is retried on the next tick or
        // reply.
        var ready = ClientSelection.readyForOrder(next.intended()); if (ready.isEmpty()) return;
        // The head is removed only once it can be sent. Ids start at 0, which keeps them apart
        // from the -1 used by server-pushed replies.
        long id = nextRequestId++; pending.removeFirst(); inFlight = new InFlight(id, next, System.nanoTime()); inFlightSuperseded = false;
        CombatNetwork.send(new CombatRequest(next.dimension(), ready.get().state().revision(), id, next.action(), next.target(), next.position(), next.stance(), next.queued(), next.mode()));
    }

    public static void accept(CombatResponse response) {
        var minecraft = Minecraft.m_91087_(); if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_() || minecraft.f_91073_ != sessionLevel) return;
        // Replies with id -1 belong to no request, and the request in flight is left alone.
        // "completed" removes the finished combat waypoint of each listed unit, any other reason
        // clears all of their combat previews, and the reason is shown either way.
        if (response.requestId() == -1) {
            List<UUID> ids = response.units().stream().map(CombatResponse.UnitResult::entityId).toList();
            if ("completed".equals(response.reason())) completeCombatPreview(ids); else clearCombatPreview(ids); showReason(response.reason()); return;
        }
        // Ignores replies to ids no longer in flight, such as a reply that arrives after a timeout
        // cleared inFlight.
        if (inFlight == null || inFlight.requestId() != response.requestId()) return;
        // inFlight is cleared before any return path, so the flush at the end can send the next
        // order.
        var acknowledged = inFlight.order(); inFlight = null;
        // When the server rejects an order, the else branch drops every pending order with the
        // same intent and shows the first unit status, or the overall reason if no unit results
        // were sent back.
        if (response.accepted()) {
            // Superseded orders and mode changes leave previews alone. A stance change only clears
            // combat previews when it is CEASE_FIRE, and only for the units that applied it.
            if (!inFlightSuperseded && !acknowledged.action().isMode()) {
                if (acknowledged.action() != CombatRequest.Action.STANCE) updatePreview(acknowledged, response);
                else if (acknowledged.stance() == CombatStance.CEASE_FIRE) clearCombatPreview(response.units().stream().filter(unit -> acceptedStatus(unit.status())).map(CombatResponse.UnitResult::entityId).toList());
            }
        }
        else { pending.removeIf(order -> order.intended().equals(acknowledged.intended())); showReason(response.units().stream().map(CombatResponse.UnitResult::status).findFirst().orElse(response.reason())); }
        flush();
    }

    private static void updatePreview(Pending order, CombatResponse response) {
        var minecraft = Minecraft.m_91087_(); if (minecraft.f_91073_ == null) return;
        // Only units with an accepted status are updated; the others keep their previews.
        var applied = response.units().stream().filter(unit -> acceptedStatus(unit.status())).map(CombatResponse.UnitResult::entityId).toList();
        // Removes the bombard markers whose entity, or the unit returned by commandUnit for it,
        // applied the clear.
        if (order.action() == CombatRequest.Action.CLEAR_POINT) { var ids = new java.util.HashSet<>(applied); SelectionHandler.getInstance().getBombardTargetMap().keySet().removeIf(entity -> ids.contains(entity.m_20148_()) || ids.contains(ClientMountSeats.commandUnit(entity).m_20148_())); return; }
        // An unqueued order tells ClientMovement which units accepted it and clears their older
        // combat previews before the new ones are drawn.
        if (!order.queued()) {
            com.garmera.hywrecruitmentmanager.movement.client.ClientMovement.formationAccepted(applied);
            clearCombatPreview(applied);
        }
        var handler = SelectionHandler.getInstance();
        if (order.action() == CombatRequest.Action.POINT) {
            for (var entity : minecraft.f_91073_.m_104735_()) if (applied.contains(entity.m_20148_())) handler.getBombardTargetMap().put(entity, BlockPos.m_274446_(order.position()));
            return;
        }
        // Several selected entities can map to the same command unit, so the set makes sure each
        // unit is updated once.
        var included = new java.util.HashSet<UUID>();
        for (var selected : ClientSelection.selectedEntities()) {
            var entity = ClientMountSeats.commandUnit(selected);
            if (!applied.contains(entity.m_20148_()) || !included.add(entity.m_20148_())) continue;
            // An unqueued order replaces the unit's target positions and follow targets instead of
            // adding to them.
            if (!order.queued()) { handler.clearAllTargetPos(entity); handler.clearAllFollowTargets(entity); }
            if (order.action() == CombatRequest.Action.POINT) handler.getBombardTargetMap().put(entity, BlockPos.m_274446_(order.position()));
            else if (order.action() == CombatRequest.Action.ATTACK) {
                Entity target = null;
                // Scans the loaded entities for the target. If it is missing or fails m_6084_, no
                // target preview is drawn.
                for (var candidate : minecraft.f_91073_.m_104735_()) if (candidate.m_20148_().equals(order.target())) { target = candidate; break; }
                if (target != null && target.m_6084_()) handler.updateTarget(entity, target);
            } else if (order.action() == CombatRequest.Action.ATTACK_MOVE) {
                // Attack-move points at the support position of the destination and uses the
                // formation variant when the unit is in a group.
                var target = CommandSurface.support(order.position());
                if (com.garmera.hywrecruitmentmanager.formation.network.FormationNetwork.group(entity) != null) handler.updateFormAttackTargetPos(entity, target); else handler.updateAttackTargetPos(entity, target);
            }
        }
    }

    public static void ordersReplaced(Collection<UUID> ids) {
        clearCombatPreview(ids);
    }

    /**
     * Lists the statuses that count as applied; any other status string gives false.
     */
    private static boolean acceptedStatus(String status) {
        return switch (status) { case "active", "queued", "native_hyw", "stopped", "stance_changed", "point_cleared", "mode_changed" -> true; default -> false; };
    }

    /**
     * Removes only the bombard markers and the three combat target types, so other waypoint types
     * remain.
     */
    private static void clearCombatPreview(Collection<UUID> ids) {
        var selected = new java.util.HashSet<>(ids);
        var handler = SelectionHandler.getInstance();
        handler.getBombardTargetMap().keySet().removeIf(entity -> selected.contains(entity.m_20148_()) || selected.contains(ClientMountSeats.commandUnit(entity).m_20148_()));
        for (var entry : handler.getCombinedTargetMap().entrySet()) {
            if (!selected.contains(entry.getKey().m_20148_()) && !selected.contains(ClientMountSeats.commandUnit(entry.getKey()).m_20148_())) continue;
            entry.getValue().removeIf(target -> "entityTarget".equals(target.getType()) || "attackTarget".equals(target.getType()) || "formAttackTarget".equals(target.getType()));
        }
    }

    /**
     * Removes only the first combat target in ClientWaypointOrder order, which is the one just
     * completed, so later queued combat targets stay.
     */
    private static void completeCombatPreview(Collection<UUID> ids) {
        var included = new java.util.HashSet<>(ids);
        for (var entry : SelectionHandler.getInstance().getCombinedTargetMap().entrySet()) {
            if (!included.contains(entry.getKey().m_20148_()) && !included.contains(ClientMountSeats.commandUnit(entry.getKey()).m_20148_())) continue;
            var ordered = com.garmera.hywrecruitmentmanager.movement.client.ClientWaypointOrder.ordered(entry.getKey(), entry.getValue());
            ordered.stream().filter(target -> "entityTarget".equals(target.getType()) || "attackTarget".equals(target.getType()) || "formAttackTarget".equals(target.getType())).findFirst().ifPresent(entry.getValue()::remove);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs in the END phase. Any missing level, missing player, failed m_6084_ or change of
        // level resets the queue to the current level, which may be null.
        if (event.phase != TickEvent.Phase.END) return; var minecraft = Minecraft.m_91087_(); if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_() || minecraft.f_91073_ != sessionLevel) { reset(minecraft.f_91073_); return; }
        // Pending orders are dropped when the intent has changed or the selection is no longer all
        // eligible; the message shows only if something was removed.
        var intended = ClientSelection.orderIntent(); boolean eligible = allSelectedEligible(); if (pending.removeIf(order -> !order.intended().equals(intended) || !eligible)) showReason("selection_changed");
        // && binds tighter than ||, so either timeout drops both the request in flight and the
        // whole queue. A late reply to the dropped request is then ignored, and flush runs every
        // tick as a retry.
        long now = System.nanoTime(); if (inFlight != null && now - inFlight.sentNanos() > TIMEOUT_NANOS || !pending.isEmpty() && now - pending.peekFirst().createdNanos() > TIMEOUT_NANOS) { inFlight = null; pending.clear(); showReason("timeout"); } flush();
    }

    /**
     * Resetting to null makes the next tick with a level reset the queue again to that level.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { reset(null); }
    /**
     * Shows the message whose translation key is combat.hyw_recruitment_manager.reason. followed
     * by the reason, and does nothing if there is no player.
     */
    private static void showReason(String reason) { var player = Minecraft.m_91087_().f_91074_; if (player != null) player.m_5661_(Component.m_237115_("combat.hyw_recruitment_manager.reason." + reason), true); }

    /**
     * nextRequestId is deliberately left as it is, so ids are never reused.
     */
    private static void reset(ClientLevel level) { sessionLevel = level; pending.clear(); inFlight = null; inFlightSuperseded = false; }
    /**
     * createdNanos drives the timeout and the ordering against other queues; intended ties the
     * order to the selection that issued it.
     */
    private record Pending(ResourceLocation dimension, List<UUID> intended, CombatRequest.Action action, UUID target, Vec3 position, CombatStance stance, boolean queued, int mode, long createdNanos) {}
    private record InFlight(long requestId, Pending order, long sentNanos) {}
}
