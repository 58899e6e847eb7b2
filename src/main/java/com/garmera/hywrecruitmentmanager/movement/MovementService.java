/*
 * Holds, per server, the movement orders that players give their selected units, and advances them
 * once per server tick. execute checks a request against the player's current selection and may
 * hand a multi-unit move to the formation service. Otherwise native units receive one batched
 * command through the native adapter, and every other unit goes through submit, which folds the
 * order into a per-unit Running state that may own a navigation handle. tick visits those states
 * round-robin under a shared repath budget, reacts to arrival, blocking and lost units, and
 * returns status changes grouped by owner. The formation, follow, hold, transport and combat-pause
 * entry points read and change the same per-server map, which is reached only through army, and
 * army first requires the server thread.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.breaking.BreakThroughService;
import com.garmera.hywrecruitmentmanager.breaking.DigService;
import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.compat.HywCompatibility;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.formation.FormationService;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationLayout;
import com.garmera.hywrecruitmentmanager.formation.network.FormationNetwork;
import com.garmera.hywrecruitmentmanager.formation.network.FormationResponse;
import com.garmera.hywrecruitmentmanager.formation.terrain.FormationTerrain;
import com.garmera.hywrecruitmentmanager.mage.MageSummonFollow;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;
import com.garmera.hywrecruitmentmanager.movement.adapter.NativeMovementAdapter;
import com.garmera.hywrecruitmentmanager.movement.data.MovementAction;
import com.garmera.hywrecruitmentmanager.movement.data.MovementOrder;
import com.garmera.hywrecruitmentmanager.movement.data.MovementQueue;
import com.garmera.hywrecruitmentmanager.movement.data.MovementReducer;
import com.garmera.hywrecruitmentmanager.movement.data.PatrolRoute;
import com.garmera.hywrecruitmentmanager.movement.navigation.NativeCommandMotion;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.movement.network.MovementRequest;
import com.garmera.hywrecruitmentmanager.movement.network.MovementResponse;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.unit.AcceptedCommand;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.goals.FacingGoal;

/**
 * Per-player movement order queues for selected units, advanced once per server tick.
 */
public final class MovementService {

    /**
     * Arrival radius that formationSettings gives formation slot paths. It is tighter than the 0.9
     * radius that settings gives plain moves, while FORMATION_RETURN_DISTANCE sets the separate
     * arrival hysteresis on the handle.
     */
    public static final double FORMATION_ARRIVAL_DISTANCE = 0.5;

    /** Arrival hysteresis used for formation slots. */
    private static final double FORMATION_RETURN_DISTANCE = 1.5;

    /**
     * Live state of one command unit's order, stored in ArmyOrders.active under that unit's UUID.
     * While the state is in the map its queue has a current order, because many callers use
     * orElseThrow on it. A null handle means no path is running, and tick builds a new one when
     * the retry time, the budget and the order allow it.
     */
    private static final class Running {
        /**
         * Captured once when the state is created. tick asks it each visit whether the owner may
         * still command the unit, and ends the order as NOT_OWNED when it may not.
         */
        private final AcceptedCommand authority;
        private final ServerPlayer owner;
        private final ResourceLocation dimension;
        /**
         * Replaced rather than edited in place: by the reducer, by a rebuilt patrol route, by
         * retargeting or by the hold that a pending facing creates.
         */
        private MovementQueue queue;
        /**
         * One sequence number per queued order, in queue order, so the first entry belongs to the
         * current order. An arrival pops it, a queued submit appends one, and combat ordering
         * compares the head against the combat service's current sequence.
         */
        private final Deque<Long> sequences = new ArrayDeque<>();
        /**
         * Path for the driving mob, or null. Every place that drops it closes it first.
         */
        private NavigationController.Handle handle;
        /**
         * Non-null while the unit holds a slot in that formation. Such a unit cannot have orders
         * queued behind the slot, and it is exempt from combat sequencing.
         */
        private UUID formationId;
        /**
         * Point that tick navigates to while the current order is a hold. It is set from the
         * submit destination and later re-projected on a change to ground locomotion.
         */
        private Vec3 holdPosition;
        private PatrolRoute patrol;
        /**
         * Game time at which a patrol dwell ends, or -1 while no dwell is running. combatPaused
         * resets it, so a dwell restarts after a fight.
         */
        private long patrolResumeAt = -1L;
        /**
         * tick does not try to build a path before this game time. After a failure it is set 40 to
         * 59 ticks ahead, and a patrol leg change resets it to 0.
         */
        private long nextNavigationAttempt;
        /**
         * Breach point from a break-through order. tick aims the breach at it again each time it
         * rebuilds the path, and a patrol leg change clears it.
         */
        private Vec3 breakthroughTarget;
        /**
         * Earliest game time of the next follow-teleport check, pushed 20 ticks ahead on each
         * check.
         */
        private long nextFollowTeleportAt;
        /**
         * Set by combatPaused. While it is true, tick skips the unit entirely and the order is
         * kept.
         */
        private boolean combatPaused;
        /**
         * Follow hysteresis flags. While a follower travels it paths to the target; once ready it
         * stands still and may fight. tick and canFightDuringOrder switch the flags at the stop
         * and start distances.
         */
        private boolean followReady;
        private boolean followTravelling;
        /**
         * True for a follow order submitted without control of the mount. Such a follower skips
         * the stop/start hysteresis in tick.
         */
        private boolean boardingApproach;
        /**
         * Yaw given to the handle for a formation slot or an explicit facing order. pendingFacing
         * holds a queued facing until all moves have arrived.
         */
        private Float formationFacing;
        private Float pendingFacing;
        /**
         * Scales the handle's speed so that formation members keep pace. It lies in (0, 1] when
         * pace balancing is on and is 1.0 otherwise.
         */
        private double speedMultiplier = 1.0;
        /**
         * Driver position when a pace-balanced march started, or null without balancing.
         * clearFormationSpeed resets it.
         */
        private Vec3 marchOrigin;
        private Vec3 marchDirection = Vec3.f_82478_;
        /**
         * Forwarded to the handle whenever a path is built. The retarget, refresh and clear
         * methods reset it to false.
         */
        private boolean paceWaiting;

        /**
         * Adds one fresh sequence per order already in the queue, so that sequences and queue
         * start with equal length.
         */
        private Running(ServerPlayer owner, Mob rider, ResourceLocation dimension, MovementQueue queue) {
            this.authority = AcceptedCommand.capture(owner, rider);
            this.owner = owner;
            this.dimension = dimension;
            this.queue = queue;
            queue.orders().forEach(order -> this.sequences.addLast(CommandSequence.next()));
        }
    }

    /**
     * Per-server store of running orders and of each owner's recent unit statuses, plus the tick
     * rotation cursor.
     */
    private static final class ArmyOrders {
        // Insertion order plus cursor gives a round-robin over active units across ticks.
        private final Map<UUID, Running> active = new LinkedHashMap<>();
        /**
         * Owner UUID to (unit UUID to last status). Insertion order lets remember evict the oldest
         * entry once an owner has more than 256.
         */
        private final Map<UUID, LinkedHashMap<UUID, MovementResponse.UnitStatus>> last = new HashMap<>();
        /**
         * Offset into a snapshot of the active keys at which the next tick starts. It is reduced
         * modulo the current count before use.
         */
        private int cursor;
    }

    /**
     * One row of status(): the unit, its status, and its queued orders when its order is still
     * active.
     */
    public record OrderView(UUID entityId, MovementResponse.UnitStatus status, List<MovementOrder> orders) {}

    /**
     * Keyed by server identity. army creates entries on demand and stop removes them.
     */
    private static final Map<MinecraftServer, ArmyOrders> SERVERS = new IdentityHashMap<>();

    private MovementService() {}

    /**
     * Regular client entry point. Break-through checks are off, and implementedNativeCommand
     * decides whether native units are commanded or reported as NATIVE_HYW.
     */
    public static MovementResponse execute(ServerPlayer player,
                                           MovementRequest request,
                                           boolean implementedNativeCommand) {
        return execute(player, request, implementedNativeCommand, false);
    }

    /**
     * Break-through entry point. It also bypasses the formation handoff and the native-unit
     * branch, so native units go through submit, and units the break-through service does not
     * support report UNSUPPORTED.
     */
    public static MovementResponse executeBreakThrough(ServerPlayer player,
                                                       MovementRequest request) {
        return execute(player, request, true, true);
    }

    /**
     * Request-level checks run first, in order, and any failure rejects the whole request with no
     * per-unit results. Then each command unit is handled on its own, and native units get one
     * batched command at the end.
     */
    private static MovementResponse execute(ServerPlayer player,
                                            MovementRequest request,
                                            boolean implementedNativeCommand,
                                            boolean allowBreakThrough) {
        // army runs before any other check, so a call off the server thread fails before the
        // player is looked at.
        ArmyOrders army = army(player.m_284548_().m_7654_());
        if (!available(player)) {
            return rejected(request, MovementResponse.Result.PLAYER_UNAVAILABLE);
        }
        SelectionSnapshot selection = SelectionService.snapshot(player);
        if (!selection.dimension().equals(request.dimension())) {
            return rejected(request, MovementResponse.Result.WRONG_DIMENSION);
        }
        // A request built against an older selection revision is refused, so a client cannot
        // command units it no longer has selected.
        if (selection.state().revision() != request.selectionRevision()) {
            return rejected(request, MovementResponse.Result.STALE_SELECTION);
        }
        if (selection.state().selected().isEmpty()) {
            return rejected(request, MovementResponse.Result.NO_SELECTION);
        }
        MovementOrder order = request.order();
        // For STOP and HOLD this is null, and those two actions skip the destination check. For
        // FOLLOW it is the followed entity's current position, or null when that entity is
        // missing, which leads to INVALID_TARGET.
        Vec3 destination = destination(player, order);
        if (order.action() != MovementAction.STOP && order.action() != MovementAction.HOLD
                && !validDestination(player, destination)) {
            return rejected(request, MovementResponse.Result.INVALID_TARGET);
        }

        // A multi-unit move is handed to the formation service first; it answers for the whole selection.
        if (!allowBreakThrough
                && implementedNativeCommand
                && selection.state().selected().size() > 1
                && order.action() == MovementAction.MOVE) {
            // A null answer means the formation service did not take the move, and the per-unit
            // path below runs. A non-null answer gives every command unit the same status,
            // ACCEPTED with the formation route or INVALID_TARGET, whatever each unit's own state
            // is.
            FormationResponse formation = FormationService.moveCurrent(player, destination, request.queued());
            if (formation != null) {
                return response(request.requestId(), MountService.commandIds(player, selection.state().selected()).stream().map(unitId ->
                        new MovementResponse.UnitResult(unitId,
                                formation.accepted()
                                        ? MovementResponse.UnitStatus.ACCEPTED
                                        : MovementResponse.UnitStatus.INVALID_TARGET,
                                formation.accepted() ? FormationService.route(player, unitId) : null)).toList());
            }
        }

        List<MovementResponse.UnitResult> results = new ArrayList<>();
        List<BaseCombatEntity> nativeUnits = new ArrayList<>();
        // On STOP, formation leases are cancelled first. Units in the returned set are reported
        // STOPPED even if they cannot be resolved or are not owned.
        Set<UUID> cancelledFormation = order.action() == MovementAction.STOP
                ? FormationService.cancelCurrent(player, MountService.commandIds(player, selection.state().selected()))
                : Set.of();
        for (UUID unitId : MountService.commandIds(player, selection.state().selected())) {
            if (cancelledFormation.contains(unitId)) {
                // Only a loaded and owned unit gets its combat orders cleared and its home reset
                // to its driving body's position. A native unit that is not a managed rider is
                // also stopped natively.
                if (player.m_284548_().m_8791_(unitId) instanceof Mob unit && owned(player, unit)) {
                    CombatService.cancelOrders(unit);
                    CombatService.setHome(unit, MountService.drivingMob(unit).m_20182_());
                    if (unit instanceof BaseCombatEntity native_unit
                            && !MountService.isManagedRider(unit)) {
                        NativeMovementAdapter.stop(List.of(native_unit));
                    }
                }
                remember(army, player.m_20148_(), unitId, MovementResponse.UnitStatus.STOPPED);
                results.add(new MovementResponse.UnitResult(unitId, MovementResponse.UnitStatus.STOPPED));
                continue;
            }
            // A missing entity and a mob the player cannot control both report NOT_OWNED.
            Entity entity = player.m_284548_().m_8791_(unitId);
            if (!(entity instanceof Mob unit) || !owned(player, unit)) {
                results.add(new MovementResponse.UnitResult(unitId, MovementResponse.UnitStatus.NOT_OWNED));
                continue;
            }
            if (allowBreakThrough && !BreakThroughService.supports(unit)) {
                results.add(new MovementResponse.UnitResult(unitId,
                        MovementResponse.UnitStatus.UNSUPPORTED));
                continue;
            }
            if (!allowBreakThrough && unit instanceof BaseCombatEntity native_unit
                    && !MountService.isManagedRider(unit)) {
                // A formation lease or a native order keeps the unit under managed control even when
                // native commands are not included in this request.
                Running nativeRunning = army.active.get(unitId);
                // && binds tighter than ||, so the unit counts as under managed control when it
                // has a formation lease here or when the combat service holds a native order for
                // it.
                boolean formationControlled = nativeRunning != null && nativeRunning.formationId != null
                        || CombatService.hasNativeOrder(unit);
                if (!implementedNativeCommand && !formationControlled) {
                    results.add(new MovementResponse.UnitResult(unitId, MovementResponse.UnitStatus.NATIVE_HYW));
                    continue;
                }
                // A unit without AI cannot move, but it may still be stopped.
                if (order.action() != MovementAction.STOP && unit.m_21525_()) {
                    results.add(new MovementResponse.UnitResult(unitId, MovementResponse.UnitStatus.NO_AI));
                    continue;
                }
                // A unit told to follow itself is refused here before any of its state is touched.
                if (unitId.equals(order.followTarget())) {
                    results.add(new MovementResponse.UnitResult(
                            unitId, MovementResponse.UnitStatus.INVALID_TARGET));
                    continue;
                }
                // An immediate order cancels digging.
                if (!request.queued()) {
                    DigService.cancel(unit);
                }
                // Drop any formation lease so it cannot reclaim the unit afterwards.
                releaseFormationUnit(player.m_284548_(), unitId, null);
                // Native units receive their command together after the loop.
                CombatService.cancelOrders(unit);
                // The managed state is removed so that tick does not drive the unit at the same
                // time as the native command.
                remove(army, unitId);
                nativeUnits.add(native_unit);
                continue;
            }
            // Every other unit, including managed riders of native mounts, goes through the
            // managed queue.
            MovementResponse.UnitStatus status = submit(army, player, unit, order, destination, request.queued());
            // The recorded target lets tick redirect the breach every time it builds a new path
            // for this unit.
            if (allowBreakThrough && status.accepted()) {
                // Remember the breach target so a rebuilt path can redirect the unit again.
                Running state = army.active.get(unitId);
                if (state != null) {
                    state.breakthroughTarget = destination;
                }
                BreakThroughService.direct(unit, destination);
            }
            remember(army, player.m_20148_(), unitId, status);
            // A route is attached only to accepted results. route(null) gives an empty list when
            // submit accepted the order without keeping a state, as with a mount follow.
            results.add(new MovementResponse.UnitResult(unitId, status,
                    status.accepted() ? route(army.active.get(unitId)) : null));
        }
        // Native units receive a single command together. Each is reported STOPPED for STOP and
        // ACCEPTED otherwise, whatever the adapter does.
        if (!nativeUnits.isEmpty()) {
            switch (order.action()) {
                case MOVE -> NativeMovementAdapter.move(nativeUnits,
                        CommandSurface.support(destination), request.queued());
                case FOLLOW -> NativeMovementAdapter.follow(nativeUnits,
                        player.m_284548_().m_8791_(order.followTarget()), request.queued());
                case STOP -> NativeMovementAdapter.stop(nativeUnits);
                case HOLD -> NativeMovementAdapter.hold(nativeUnits);
                case PATROL -> NativeMovementAdapter.patrol(nativeUnits,
                        CommandSurface.support(destination), request.queued());
            }
            for (BaseCombatEntity unit : nativeUnits) {
                results.add(new MovementResponse.UnitResult(unit.m_20148_(),
                        order.action() == MovementAction.STOP
                                ? MovementResponse.UnitStatus.STOPPED
                                : MovementResponse.UnitStatus.ACCEPTED));
            }
        }
        return response(request.requestId(), results);
    }

    /**
     * Default overload. The rider controls its mount, so an immediate follow may first try the
     * mount-follow shortcut.
     */
    private static MovementResponse.UnitStatus submit(ArmyOrders army,
                                                      ServerPlayer owner,
                                                      Mob rider,
                                                      MovementOrder order,
                                                      Vec3 destination,
                                                      boolean queued) {
        return submit(army, owner, rider, order, destination, queued, true);
    }

    /**
     * STOP and the follow-mount shortcut return early. Then queued is forced false where queuing
     * is not allowed, HOLD is handled, the mover's navigation capability and the owner's
     * active-unit limit are checked, and the order is either merged into the existing state or
     * installs a fresh Running with a new path.
     */
    private static MovementResponse.UnitStatus submit(ArmyOrders army,
                                                      ServerPlayer owner,
                                                      Mob rider,
                                                      MovementOrder order,
                                                      Vec3 destination,
                                                      boolean queued,
                                                      boolean controlsMount) {
        Running previous = army.active.get(rider.m_20148_());
        // STOP clears digging, combat orders and the movement state even when no order exists, and
        // sets the combat home to the driving body's current position.
        if (order.action() == MovementAction.STOP) {
            DigService.cancel(rider);
            CombatService.cancelOrders(rider);
            remove(army, rider.m_20148_());
            CombatService.setHome(rider, MountService.drivingMob(rider).m_20182_());
            MageSummonFollow.ordered(rider);
            return MovementResponse.UnitStatus.STOPPED;
        }
        if (rider.m_20148_().equals(order.followTarget())) {
            return MovementResponse.UnitStatus.INVALID_TARGET;
        }
        // Only an immediate follow from a controlling rider tries this shortcut. On success no
        // Running state is stored, so the caller gets ACCEPTED with no route.
        if (controlsMount
                && order.action() == MovementAction.FOLLOW
                && !queued
                && MountService.tryFollowMount(owner, rider, owner.m_284548_().m_8791_(order.followTarget()))) {
            MageSummonFollow.ordered(rider);
            return MovementResponse.UnitStatus.ACCEPTED;
        }
        // Orders cannot be queued behind a formation slot; they replace it.
        if (previous != null && previous.formationId != null) {
            queued = false;
        }
        // Nothing can be queued behind a hold, nor a non-patrol order behind a patrol.
        if (previous != null
                && (previous.queue.current().orElseThrow().action() == MovementAction.HOLD
                || previous.queue.current().orElseThrow().action() == MovementAction.PATROL
                        && order.action() != MovementAction.PATROL)) {
            queued = false;
        }
        Mob movingBody = MountService.drivingMob(rider);
        // A hold is always immediate and targets the driving body's current position. A second
        // hold on a unit already holding removes the state and reports STOPPED.
        if (order.action() == MovementAction.HOLD) {
            if (previous != null
                    && previous.queue.current().orElseThrow().action() == MovementAction.HOLD) {
                // A second hold toggles the hold off.
                remove(army, rider.m_20148_());
                return MovementResponse.UnitStatus.STOPPED;
            }
            queued = false;
            destination = movingBody.m_20182_();
        }
        // Following one's own mount is refused, as following oneself is above.
        if (movingBody.m_20148_().equals(order.followTarget())) {
            return MovementResponse.UnitStatus.INVALID_TARGET;
        }
        // The capability is judged on the driving body, the mob that actually paths. Any value
        // other than SUPPORTED maps to a status and nothing is changed.
        NavigationController.Capability capability =
                NavigationController.assess(movingBody).capability();
        if (capability != NavigationController.Capability.SUPPORTED) {
            return switch (capability) {
                case NO_AI -> MovementResponse.UnitStatus.NO_AI;
                case PASSENGER -> MovementResponse.UnitStatus.PASSENGER;
                default -> MovementResponse.UnitStatus.UNSUPPORTED;
            };
        }
        // Only a unit with no current state counts against the owner's limit. Example: with a
        // limit of 64 and 64 active units, a 65th unit gets QUEUE_FULL, but re-ordering one of the
        // 64 is still accepted.
        if (previous == null) {
            long ownedActive = army.active.values().stream()
                    .filter(state -> state.owner.m_20148_().equals(owner.m_20148_()))
                    .count();
            if (ownedActive >= HyrmConfig.MAX_ACTIVE_MOVEMENT_UNITS.get()) {
                return MovementResponse.UnitStatus.QUEUE_FULL;
            }
        }
        MovementQueue queue;
        try {
            // A queued patrol point on a unit that already patrols extends the route in place. It
            // adds no sequence and keeps the running path.
            if (previous != null && queued
                    && order.action() == MovementAction.PATROL && previous.patrol != null) {
                previous.patrol = previous.patrol.append(destination,
                        HyrmConfig.MAX_QUEUED_ORDERS.get());
                previous.queue = new MovementQueue(previous.patrol.orders());
                MageSummonFollow.ordered(rider);
                return MovementResponse.UnitStatus.ACCEPTED;
            }
            // Any IllegalArgumentException from the route append or from the reducer is reported
            // as QUEUE_FULL, and the previous state stays unchanged.
            queue = MovementReducer.submit(previous == null ? MovementQueue.empty() : previous.queue,
                    order, queued, HyrmConfig.MAX_QUEUED_ORDERS.get());
        } catch (IllegalArgumentException ignored) {
            return MovementResponse.UnitStatus.QUEUE_FULL;
        }
        MageSummonFollow.ordered(rider);
        // A queued order only grows the queue and the sequence list. The current order, its handle
        // and its home are left alone.
        if (previous != null && queued) {
            // A queued order extends the live state and keeps its current path.
            previous.queue = queue;
            previous.sequences.addLast(CommandSequence.next());
        } else {
            // An immediate order clears combat orders and digging. A queued order for a unit
            // without state keeps them, so the path may wait behind combat.
            if (!queued) {
                CombatService.cancelOrders(rider);
                DigService.cancel(rider);
            }
            // Closes any previous handle and formation membership before the new state replaces
            // it.
            remove(army, rider.m_20148_());
            Running state = new Running(owner, rider, owner.m_9236_().m_46472_().m_135782_(), queue);
            state.holdPosition = destination;
            // An immediate patrol starts as a one-point route, and its queue is rebuilt from the
            // route's orders.
            if (order.action() == MovementAction.PATROL) {
                state.patrol = new PatrolRoute(List.of(destination), 0, false);
                state.queue = new MovementQueue(state.patrol.orders());
            }
            // Moves and holds become the unit's combat home.
            if (order.action() == MovementAction.MOVE || order.action() == MovementAction.HOLD) {
                CombatService.setHome(rider, destination);
            }
            // When a rider follows a mob without controlling the mount, the arrival radius is that
            // mob's boarding radius capped at 8 blocks. Otherwise settings() chooses it by action.
            NavigationController.Settings navigationSettings =
                    !controlsMount
                            && order.action() == MovementAction.FOLLOW
                            && owner.m_284548_().m_8791_(order.followTarget())
                                    instanceof Mob mount
                    ? new NavigationController.Settings(
                            HyrmConfig.MOVEMENT_SPEED.get(),
                            Math.min(8.0, MountService.boardingRadius(rider, mount)),
                            20,
                            HyrmConfig.MOVEMENT_BLOCKED_TIMEOUT.get(),
                            2400)
                    : settings(order, rider);
            state.boardingApproach = !controlsMount
                    && order.action() == MovementAction.FOLLOW;
            // A follower already within its stop distance does not need a path yet.
            state.followTravelling = order.action() == MovementAction.FOLLOW
                    && (state.boardingApproach
                    || movingBody.m_20182_().m_82557_(destination)
                    > FollowDistances.stop(rider) * FollowDistances.stop(rider));
            state.followReady = order.action() == MovementAction.FOLLOW && !state.followTravelling;
            // The path starts now only if the order is immediate or no combat order is sequenced,
            // the unit is not digging, and a follower actually needs to travel. In every other
            // case the handle stays null and tick builds it later.
            if ((!queued || CombatService.currentSequence(rider) == Long.MAX_VALUE)
                    && !DigService.active(rider)
                    && (order.action() != MovementAction.FOLLOW || state.followTravelling)) {
                state.handle = NavigationController.begin(
                        movingBody,
                        destination,
                        navigationSettings,
                        rider.m_9236_().m_46467_());
            }
            army.active.put(rider.m_20148_(), state);
        }
        MageSummonFollow.ordered(rider);
        return MovementResponse.UnitStatus.ACCEPTED;
    }

    /** Advances every active unit once and returns the status changes per owner. */
    public static Map<UUID, List<MovementResponse.UnitResult>> tick(MinecraftServer server) {
        // The per-unit steps run in order: the unit is ended on a lost owner, dimension, entity or
        // authority, skipped while digging, waiting behind combat, paused or inside a native
        // action, and otherwise followed, pathed and ticked. Units skipped this way keep their
        // order unchanged.
        ArmyOrders army = army(server);
        LinkedHashMap<UUID, List<MovementResponse.UnitResult>> notifications = new LinkedHashMap<>();
        // The keys are copied so that remove calls during the loop cannot disturb the iteration.
        ArrayList<UUID> ids = new ArrayList<>(army.active.keySet());
        int count = ids.size();
        // Repaths granted this tick across all units. Units late in the rotation may be denied a
        // repath and try again on a later tick.
        int budget = HyrmConfig.PATHS_PER_TICK.get();
        // floorMod keeps the start inside the current count after units have left. Example: cursor
        // 7 with 5 units gives start 2.
        int start = count == 0 ? 0 : Math.floorMod(army.cursor, count);
        for (int offset = 0; offset < count; offset++) {
            UUID id = ids.get((start + offset) % count);
            Running state = army.active.get(id);
            ServerPlayer player = state.owner;
            ServerLevel level = player.m_284548_();
            Entity entity = level.m_8791_(id);
            MovementResponse.UnitStatus terminal = null;
            // A missing owner or a dimension change ends the order as CANCELLED before the entity
            // is even checked.
            if (!available(player) || !state.dimension.equals(level.m_46472_().m_135782_())) {
                terminal = MovementResponse.UnitStatus.CANCELLED;
            } else if (!(entity instanceof Mob unit) || !unit.m_6084_() || unit.m_213877_()) {
                terminal = MovementResponse.UnitStatus.NOT_LOADED;
            } else if (!state.authority.mayContinue(player, unit)) {
                terminal = MovementResponse.UnitStatus.NOT_OWNED;
            } else if (DigService.active(unit)) {
                // Digging takes precedence; the order is kept for later.
                continue;
            } else if (waitsBehindCombat(unit)) {
                // A queued order waits for earlier combat orders; release the path meanwhile.
                if (state.handle != null) {
                    state.handle.close();
                    state.handle = null;
                }
                continue;
            } else if (state.combatPaused) {
                continue;
            } else {
                // The current order can be a PATROL while patrol is null when patrol orders came
                // through the reducer, for example queued behind a move. The route is then built
                // from every queued PATROL target, in order.
                MovementOrder order = state.queue.current().orElseThrow();
                if (NativeActionWindow.active(MountService.drivingMob(unit))) {
                    // A native action is running; drop the path and wait.
                    if (state.handle != null) {
                        state.handle.close();
                        state.handle = null;
                    }
                    continue;
                }
                if (order.action() == MovementAction.PATROL && state.patrol == null) {
                    // Build a patrol route from the queued patrol orders.
                    ArrayList<Vec3> points = new ArrayList<>();
                    state.queue.orders().stream()
                            .filter(next -> next.action() == MovementAction.PATROL)
                            .map(MovementOrder::target)
                            .forEach(points::add);
                    state.patrol = new PatrolRoute(points, 0, false);
                    state.queue = new MovementQueue(state.patrol.orders());
                    order = state.queue.current().orElseThrow();
                }
                // A hold goes to its stored point, and other actions resolve again each tick, so a
                // follow target that dies or leaves movement range ends the order as
                // INVALID_TARGET.
                Vec3 target = order.action() == MovementAction.HOLD
                        ? state.holdPosition
                        : destination(player, order);
                if (!validDestination(player, target)) {
                    terminal = MovementResponse.UnitStatus.INVALID_TARGET;
                } else {
                    try {
                        // Example: with stop distance 3 and start distance 6, a follower 7 blocks
                        // away starts travelling, one 5 blocks away keeps its current mode, and
                        // one within 3 blocks, or one whose handle reports arrival, stops and
                        // drops its path.
                        if (order.action() == MovementAction.FOLLOW && !state.boardingApproach) {
                            // Hysteresis between the start and stop distances of a follower.
                            Mob driver = MountService.drivingMob(unit);
                            double followDistanceSq = driver.m_20182_().m_82557_(target);
                            double closeRadius = FollowDistances.stop(unit);
                            double startRadius = FollowDistances.start(unit);
                            if (followDistanceSq > startRadius * startRadius) {
                                state.followTravelling = true;
                                state.followReady = false;
                            }
                            if (followDistanceSq <= closeRadius * closeRadius
                                    || state.handle != null && state.handle.atDestination()) {
                                state.followTravelling = false;
                                state.followReady = true;
                            }
                            if (!state.followTravelling) {
                                if (state.handle != null) {
                                    state.handle.close();
                                    state.handle = null;
                                }
                                // Close enough: keep the home at the current position.
                                CombatService.setHome(unit, driver.m_20182_());
                                continue;
                            }
                        }
                        // A missing handle is rebuilt only after nextNavigationAttempt and only
                        // while the driving body is still supported. Settings and facing, speed,
                        // pace and breach state are applied again because the earlier handle held
                        // them.
                        if (state.handle == null) {
                            if (level.m_46467_() < state.nextNavigationAttempt) {
                                continue;
                            }
                            NavigationController.Assessment assessment =
                                    NavigationController.assess(MountService.drivingMob(unit));
                            if (!assessment.supported()) {
                                // Keep the order and retry later, staggered by entity id.
                                state.nextNavigationAttempt = level.m_46467_() + 40L
                                        + Math.floorMod(unit.m_19879_(), 20);
                                continue;
                            }
                            state.handle = NavigationController.begin(
                                    MountService.drivingMob(unit),
                                    target,
                                    state.formationId != null
                                            ? formationSettings()
                                            : settings(order, unit),
                                    level.m_46467_());
                            if (state.formationId != null) {
                                // Formation slots are pathed individually.
                                state.handle.setGroupPathfinding(false);
                                state.handle.setArrivalHysteresis(FORMATION_RETURN_DISTANCE);
                            }
                            if (state.formationFacing != null) {
                                state.handle.setFacingYaw(state.formationFacing);
                            }
                            state.handle.setSpeedMultiplier(state.speedMultiplier);
                            state.handle.setFormationPaceWaiting(state.paceWaiting);
                            if (order.action() == MovementAction.HOLD && state.formationFacing != null) {
                                state.handle.setFacingYaw(state.formationFacing);
                            }
                            if (state.breakthroughTarget != null) {
                                // Re-aim the breach at the recorded target.
                                BreakThroughService.direct(unit, state.breakthroughTarget);
                            }
                        }
                        // A follower may first be teleported. Then the handle is pointed at the
                        // target's live position, and within 3 blocks (9 squared) its home follows
                        // the driving body.
                        if (order.action() == MovementAction.FOLLOW) {
                            followTeleport(player, unit, order, state, level.m_46467_());
                            state.handle.follow(target);
                            if (MountService.drivingMob(unit).m_20182_().m_82557_(target) <= 9.0) {
                                CombatService.setHome(unit, MountService.drivingMob(unit).m_20182_());
                            }
                        }
                        // After each arrival at a patrol point the unit waits DWELL_TICKS. It then
                        // moves to the next point, drops the handle and skips this tick, so the
                        // next tick builds the path for the new leg.
                        if (state.patrol != null && state.handle.atDestination()) {
                            // Pause at each patrol point before starting the next leg.
                            if (state.patrolResumeAt < 0L) {
                                state.patrolResumeAt = level.m_46467_() + PatrolRoute.DWELL_TICKS;
                            }
                            if (level.m_46467_() >= state.patrolResumeAt) {
                                state.patrol = state.patrol.advance();
                                state.queue = new MovementQueue(state.patrol.orders());
                                state.handle.close();
                                state.handle = null;
                                state.breakthroughTarget = null;
                                state.nextNavigationAttempt = 0L;
                                state.patrolResumeAt = -1L;
                                continue;
                            }
                        }
                        // A repath is granted only when the handle asks for one and budget is
                        // left. Each grant uses up one unit of the budget.
                        boolean repathAllowed = state.handle.requestsRepath() && budget > 0;
                        if (repathAllowed) {
                            budget--;
                        }
                        // The third flag is true for follow, hold, formation-slot and patrol
                        // orders and false for plain moves.
                        NavigationController.Status status = state.handle.tick(level.m_46467_(), repathAllowed,
                                order.action() == MovementAction.FOLLOW
                                        || order.action() == MovementAction.HOLD
                                        || state.formationId != null || state.patrol != null);
                        switch (status) {
                            // Arrival sets the home, advances the queue and pops the matching
                            // sequence, so the two stay aligned, and drops the handle so the next
                            // order gets a fresh path.
                            case ARRIVED -> {
                                CombatService.setHome(unit, MountService.drivingMob(unit).m_20182_());
                                state.queue = MovementReducer.advance(state.queue);
                                state.sequences.pollFirst();
                                state.handle = null;
                                // A queued facing becomes a hold once all moves are done.
                                if (state.queue.orders().isEmpty() && state.pendingFacing != null) {
                                    state.queue = new MovementQueue(List.of(MovementOrder.hold()));
                                    state.sequences.addLast(CommandSequence.next());
                                    state.holdPosition = MountService.drivingMob(unit).m_20182_();
                                    state.formationFacing = state.pendingFacing;
                                    state.pendingFacing = null;
                                    notifications.computeIfAbsent(player.m_20148_(), ignored -> new ArrayList<>())
                                            .add(new MovementResponse.UnitResult(id,
                                                    MovementResponse.UnitStatus.ARRIVED, List.of()));
                                    break;
                                }
                                // An empty queue ends the order as ARRIVED. Otherwise the owner is
                                // told that a waypoint was reached, with the remaining route.
                                if (state.queue.orders().isEmpty()) {
                                    terminal = MovementResponse.UnitStatus.ARRIVED;
                                } else {
                                    notifications.computeIfAbsent(player.m_20148_(), ignored -> new ArrayList<>())
                                            .add(new MovementResponse.UnitResult(id,
                                                    MovementResponse.UnitStatus.WAYPOINT_REACHED, route(state)));
                                }
                            }
                            // A blocked or timed-out path keeps the order and retries after the
                            // staggered delay. Only INVALIDATED ends it.
                            case BLOCKED, TIMED_OUT -> {
                                state.handle.close();
                                state.handle = null;
                                // Retry later, staggered by entity id.
                                state.nextNavigationAttempt = level.m_46467_() + 40L
                                        + Math.floorMod(unit.m_19879_(), 20);
                            }
                            case INVALIDATED -> terminal = MovementResponse.UnitStatus.CANCELLED;
                            default -> {
                            }
                        }
                    } catch (IllegalArgumentException | IllegalStateException invalidated) {
                        if (state.handle != null) {
                            state.handle.close();
                            state.handle = null;
                        }
                        state.nextNavigationAttempt = level.m_46467_() + 40L
                                + Math.floorMod(unit.m_19879_(), 20);
                    }
                }
            }
            // A terminal status removes the state, records it in the owner's history, and adds it
            // to that owner's notifications.
            if (terminal != null) {
                remove(army, id);
                remember(army, player.m_20148_(), id, terminal);
                notifications.computeIfAbsent(player.m_20148_(), ignored -> new ArrayList<>())
                        .add(new MovementResponse.UnitResult(id, terminal));
            }
        }
        // Rotate the starting unit so each tick begins elsewhere.
        army.cursor = count == 0
                ? 0
                : (start + Math.max(1, HyrmConfig.PATHS_PER_TICK.get())) % count;
        // The cursor moved ahead by PATHS_PER_TICK, at least 1. Example: 10 units, start 3 and 4
        // paths per tick put the next start at 7.
        return notifications;
    }

    /**
     * Each selected command unit is reported ACTIVE with its queue when this owner has a running
     * order for it. Otherwise a native unit that is not a managed rider reports NATIVE_HYW, and
     * any other unit reports its last remembered status, or STOPPED when none is recorded.
     */
    public static List<OrderView> status(ServerPlayer owner) {
        ArmyOrders army = army(owner.m_284548_().m_7654_());
        List<UUID> selected = MountService.commandIds(owner, SelectionService.snapshot(owner).state().selected());
        List<OrderView> result = new ArrayList<>();
        for (UUID id : selected) {
            Running active = army.active.get(id);
            if (active != null && active.owner.m_20148_().equals(owner.m_20148_())) {
                result.add(new OrderView(id, MovementResponse.UnitStatus.ACTIVE, active.queue.orders()));
            } else {
                LinkedHashMap<UUID, MovementResponse.UnitStatus> history = army.last.getOrDefault(
                        owner.m_20148_(), new LinkedHashMap<>());
                Entity entity = owner.m_284548_().m_8791_(id);
                result.add(new OrderView(id,
                        entity instanceof BaseCombatEntity && !MountService.isManagedRider((Mob) entity)
                                ? MovementResponse.UnitStatus.NATIVE_HYW
                                : history.getOrDefault(id, MovementResponse.UnitStatus.STOPPED),
                        List.of()));
            }
        }
        // The caller gets an unmodifiable copy.
        return List.copyOf(result);
    }

    /** Starts a formation move to the given slots without pace balancing. */
    public static void startFormation(ServerPlayer player,
                                      UUID groupId,
                                      List<FormationLayout.Slot> slots) {
        startFormation(player, groupId, slots, false);
    }

    /** Starts a formation move to the given slots, optionally marching at the slowest member's pace. */
    public static void startFormation(ServerPlayer player,
                                      UUID groupId,
                                      List<FormationLayout.Slot> slots,
                                      boolean applySpeed) {
        // Every slot is validated before any unit is touched, so a bad member, a duplicate or the
        // active limit leaves every unit as it was. The orders are then cleared and states
        // created, and a failure during creation releases this group's leases and rethrows.
        Objects.requireNonNull(groupId, "formationId");
        ArmyOrders army = army(player.m_284548_().m_7654_());
        if (!available(player) || slots.isEmpty() || slots.size() > FormationLayout.MAX_MEMBERS) {
            throw new IllegalArgumentException("Invalid formation members");
        }
        HashSet<UUID> requested = new HashSet<>();
        int newCount = 0;
        List<Mob> movingBodies = new ArrayList<>();
        for (FormationLayout.Slot slot : slots) {
            Entity entity = player.m_284548_().m_8791_(slot.memberId());
            // requested.add returns false for a repeated member id, so a unit listed in two slots
            // rejects the whole batch.
            if (!(entity instanceof Mob unit)
                    || !requested.add(slot.memberId())
                    || !owned(player, unit)
                    || !validDestination(player, slot.target())
                    || !NavigationController
                            .assess(MountService.drivingMob(unit)).supported()) {
                // Reject the whole batch before any member is ordered.
                throw new IllegalArgumentException("A formation member is unavailable");
            }
            // Units that already have an order replace it and do not count again. Example: limit
            // 64 with 60 active and 5 new members gives 65 > 64 and is refused, while 4 new
            // members are allowed.
            if (!army.active.containsKey(slot.memberId())) {
                newCount++;
            }
            movingBodies.add(MountService.drivingMob(unit));
        }
        long ownedActive = army.active.values().stream()
                .filter(state -> state.owner.m_20148_().equals(player.m_20148_()))
                .count();
        if (ownedActive + newCount > HyrmConfig.MAX_ACTIVE_MOVEMENT_UNITS.get()) {
            throw new IllegalArgumentException("Active unit limit reached");
        }
        // Second pass: each member's digging, combat orders and old movement state are cleared
        // before the new slots are installed.
        for (FormationLayout.Slot slot : slots) {
            Mob unit = (Mob) player.m_284548_().m_8791_(slot.memberId());
            DigService.cancel(unit);
            CombatService.cancelOrders(unit);
            remove(army, slot.memberId());
            MageSummonFollow.ordered(unit);
        }
        // Every BaseCombatEntity member is stopped natively here, including managed riders, so
        // native movement cannot compete with the slot paths.
        List<BaseCombatEntity> natives = slots.stream()
                .map(slot -> player.m_284548_().m_8791_(slot.memberId()))
                .filter(BaseCombatEntity.class::isInstance)
                .map(BaseCombatEntity.class::cast)
                .toList();
        if (!natives.isEmpty()) {
            NativeMovementAdapter.stop(natives);
        }
        // A marching formation slows every member to the slowest member's pace.
        double slowest = movingBodies.stream()
                .mapToDouble(MovementService::travelSpeed)
                .min()
                .orElse(0.1);
        // movingBodies has the same order as slots, so index i pairs each slot with its driving
        // body. slowest falls back to 0.1 only for an empty list, which the size check above
        // already excludes.
        try {
            for (int i = 0; i < slots.size(); i++) {
                FormationLayout.Slot slot = slots.get(i);
                Mob driver = movingBodies.get(i);
                Running state = new Running(player, (Mob) player.m_284548_().m_8791_(slot.memberId()),
                        player.m_9236_().m_46472_().m_135782_(),
                        new MovementQueue(List.of(MovementOrder.move(slot.target()))));
                state.formationId = groupId;
                state.formationFacing = slot.yaw();
                // Example: with travel speeds 0.3 and 0.25, slowest is 0.25, so the first member
                // gets 0.25 / 0.3 ≈ 0.83 and the second gets min(1, 1.0) = 1.0.
                state.speedMultiplier = applySpeed
                        ? Math.min(1.0, slowest / travelSpeed(driver))
                        : 1.0;
                state.marchOrigin = applySpeed ? driver.m_20182_() : null;
                state.marchDirection = horizontalDirection(driver.m_20182_(), slot.target());
                // Slot paths are built at once, with group pathfinding off, return hysteresis, the
                // slot yaw and the pace multiplier, whereas other orders may start without a
                // handle.
                state.handle = NavigationController.begin(driver, slot.target(),
                        formationSettings(), driver.m_9236_().m_46467_());
                state.handle.setGroupPathfinding(false);
                state.handle.setArrivalHysteresis(FORMATION_RETURN_DISTANCE);
                state.handle.setFacingYaw(slot.yaw());
                state.handle.setSpeedMultiplier(state.speedMultiplier);
                CombatService.setHome((Mob) player.m_284548_().m_8791_(slot.memberId()), slot.target());
                army.active.put(slot.memberId(), state);
                FormationNetwork.membership(player.m_284548_().m_8791_(slot.memberId()), groupId);
                remember(army, player.m_20148_(), slot.memberId(), MovementResponse.UnitStatus.ACTIVE);
            }
        } catch (RuntimeException failed) {
            for (FormationLayout.Slot slot : slots) {
                releaseFormationUnit(player.m_284548_(), slot.memberId(), groupId);
            }
            throw failed;
        }
    }

    /**
     * Formation travel speed scaled by the native pace multiplier. Both pace balancing and the
     * slowest-member search use it.
     */
    private static double travelSpeed(Mob mob) {
        return NavigationController.formationTravelSpeed(mob)
                * NativeCommandMotion.paceMultiplier(mob);
    }

    /** Gives every member of the formation a new slot, marching at the slowest member's pace. */
    public static void retargetFormation(ServerPlayer owner,
                                         UUID groupId,
                                         List<FormationLayout.Slot> slots) {
        // Retargeting by default keeps marching at the slowest member's pace.
        retargetFormation(owner, groupId, slots, true);
    }

    public static void retargetFormation(ServerPlayer owner,
                                         UUID groupId,
                                         List<FormationLayout.Slot> slots,
                                         boolean applySpeed) {
        // Every slot must still belong to this group. The first lost member throws
        // IllegalStateException, and the slots before it have already been retargeted by then.
        ArmyOrders army = army(owner.f_8924_);
        // Members paused for combat are left out of the pace. If all are paused or missing, the
        // fallback 0.1 sets the pace.
        double slowest = slots.stream()
                .map(slot -> owner.m_284548_().m_8791_(slot.memberId()))
                .filter(Mob.class::isInstance)
                .map(Mob.class::cast)
                // Members paused for combat do not set the pace.
                .filter(unit -> !isCombatPaused(unit))
                .map(MountService::drivingMob)
                .mapToDouble(MovementService::travelSpeed)
                .min()
                .orElse(0.1);
        for (FormationLayout.Slot slot : slots) {
            Running state = army.active.get(slot.memberId());
            if (state == null || !groupId.equals(state.formationId)) {
                throw new IllegalStateException("Lost formation member");
            }
            // The queue is replaced with a single move, so the sequence list is left as it is. A
            // member without a handle picks up the new target when tick rebuilds its path.
            state.queue = new MovementQueue(List.of(MovementOrder.move(slot.target())));
            Mob unit = (Mob) owner.m_284548_().m_8791_(slot.memberId());
            FormationService.readinessChanged(unit);
            state.formationFacing = slot.yaw();
            state.speedMultiplier = applySpeed
                    ? Math.min(1.0, slowest / travelSpeed(MountService.drivingMob(unit)))
                    : 1.0;
            state.marchOrigin = applySpeed ? MountService.drivingMob(unit).m_20182_() : null;
            state.marchDirection = horizontalDirection(MountService.drivingMob(unit).m_20182_(), slot.target());
            state.paceWaiting = false;
            if (state.handle != null) {
                state.handle.retarget(slot.target());
                state.handle.setFacingYaw(slot.yaw());
                state.handle.setSpeedMultiplier(state.speedMultiplier);
                state.handle.setFormationPaceWaiting(false);
            }
            CombatService.setHome(unit, slot.target());
        }
    }

    /** True if the unit holds a lease in the given formation owned by this player. */
    public static boolean hasFormationLease(ServerPlayer owner,
                                            UUID unitId,
                                            UUID formationId) {
        // All three must match: a state exists, its formation id equals the given one, and this
        // player owns it.
        Running running = army(owner.m_284548_().m_7654_()).active.get(unitId);
        return running != null
                && formationId.equals(running.formationId)
                && running.owner.m_20148_().equals(owner.m_20148_());
    }

    /**
     * Turns one unit to the given yaw: queued behind a running move, or as an immediate hold.
     */
    public static void faceIndividual(ServerPlayer owner,
                                      Mob unit,
                                      float yaw,
                                      boolean queued) {
        // A queued facing is parked on a unit that has a running non-hold order and no formation
        // slot. A native unit faces through its own hold or goal. Any other unit has its order
        // replaced by a hold at its current position that carries the yaw.
        ArmyOrders army = army(owner.f_8924_);
        Running existing = army.active.get(unit.m_20148_());
        if (queued
                && existing != null
                && existing.formationId == null
                && existing.queue.current().orElseThrow().action() != MovementAction.HOLD) {
            // Applied once the queued moves have arrived.
            existing.pendingFacing = yaw;
            return;
        }
        // Immediate native facing clears the managed state and combat orders, stops native
        // movement, and holds the unit at its block with the yaw. A queued native facing is added
        // as a custom goal at priority 1.
        if (unit instanceof BaseCombatEntity native_unit
                && !MountService.isManagedRider(unit)) {
            if (!queued) {
                remove(army, unit.m_20148_());
                CombatService.cancelOrders(unit);
                NativeMovementAdapter.stop(List.of(native_unit));
                native_unit.setHomePosition(unit.m_20183_());
                native_unit.setIdleFacingDirection(yaw);
                native_unit.setCommandHold(true);
            } else {
                native_unit.addCustomGoal(1, new FacingGoal(native_unit, null, yaw));
            }
            return;
        }
        // The state is removed first, so submit sees no previous hold and cannot toggle it off.
        remove(army, unit.m_20148_());
        MovementResponse.UnitStatus result = submit(army, owner, unit, MovementOrder.hold(),
                MountService.drivingMob(unit).m_20182_(), false);
        if (!result.accepted()) {
            return;
        }
        Running state = army.active.get(unit.m_20148_());
        state.formationFacing = yaw;
        state.handle.setFacingYaw(yaw);
    }

    /** The formation the unit's command body is moving in, or null. */
    public static UUID formationId(Mob actor) {
        // Looked up by the command unit's id, so a rider and its mount report the same formation.
        Running state = army(UnitService.requireServer(actor).m_7654_())
                .active.get(MountService.commandUnit(actor).m_20148_());
        return state == null ? null : state.formationId;
    }

    /** True while the unit is moving in a formation that has not settled and is not paused for combat. */
    public static boolean activeFormationMotion(Mob actor) {
        // Only formation members count, and only while not paused for combat and while the
        // formation service reports the unit as not yet settled.
        Mob unit = MountService.commandUnit(actor);
        Running state = army(UnitService.requireServer(actor).m_7654_()).active.get(unit.m_20148_());
        return state != null
                && state.formationId != null
                && !state.combatPaused
                && !FormationService.isSettled(unit);
    }

    /**
     * The height difference is dropped before normalizing, so the direction lies in the horizontal
     * plane.
     */
    private static Vec3 horizontalDirection(Vec3 origin, Vec3 target) {
        return new Vec3(target.f_82479_ - origin.f_82479_, 0.0, target.f_82481_ - origin.f_82481_)
                .m_82541_();
    }

    /**
     * Members that are missing, in another formation or paused for combat are skipped, not refused
     * as in retargetFormation. The others get min(1, slowest / own speed) and have pace waiting
     * cleared.
     */
    public static void refreshFormationSpeed(ServerPlayer owner,
                                             UUID groupId,
                                             List<FormationLayout.Slot> slots) {
        ArmyOrders army = army(owner.f_8924_);
        double slowest = slots.stream()
                .map(slot -> owner.m_284548_().m_8791_(slot.memberId()))
                .filter(Mob.class::isInstance)
                .map(Mob.class::cast)
                .filter(unit -> !isCombatPaused(unit))
                .map(MountService::drivingMob)
                .mapToDouble(MovementService::travelSpeed)
                .min()
                .orElse(0.1);
        for (FormationLayout.Slot slot : slots) {
            Running state = army.active.get(slot.memberId());
            if (state == null || !groupId.equals(state.formationId) || state.combatPaused) {
                continue;
            }
            if (owner.m_284548_().m_8791_(slot.memberId()) instanceof Mob unit) {
                state.speedMultiplier = Math.min(1.0,
                        slowest / travelSpeed(MountService.drivingMob(unit)));
                state.paceWaiting = false;
                if (state.handle != null) {
                    state.handle.setSpeedMultiplier(state.speedMultiplier);
                    state.handle.setFormationPaceWaiting(false);
                }
            }
        }
    }

    /**
     * Turns pace balancing off for every member of this group that still holds its lease.
     */
    public static void clearFormationSpeed(ServerPlayer owner,
                                           UUID groupId,
                                           List<FormationLayout.Slot> slots) {
        ArmyOrders army = army(owner.f_8924_);
        for (FormationLayout.Slot slot : slots) {
            Running state = army.active.get(slot.memberId());
            if (state != null && groupId.equals(state.formationId)) {
                state.speedMultiplier = 1.0;
                state.marchOrigin = null;
                state.paceWaiting = false;
                if (state.handle != null) {
                    state.handle.setSpeedMultiplier(1.0);
                    state.handle.setFormationPaceWaiting(false);
                }
            }
        }
    }

    /** Drops a unit's formation order, optionally only if it belongs to the expected formation. */
    public static void releaseFormationUnit(ServerLevel level,
                                            UUID entityId,
                                            UUID expectedFormationId) {
        // With a null expected id any formation lease is dropped; otherwise only a lease in that
        // formation is. Orders without a formation are never touched, and the drop is remembered
        // as CANCELLED.
        ArmyOrders army = army(level.m_7654_());
        Running running = army.active.get(entityId);
        if (running != null && running.formationId != null
                && (expectedFormationId == null || expectedFormationId.equals(running.formationId))) {
            remove(army, entityId);
            remember(army, running.owner.m_20148_(), entityId,
                    MovementResponse.UnitStatus.CANCELLED);
        }
    }

    /**
     * The ids are collected before removal so the map is not changed while it is streamed. The
     * owner's status history is dropped as well.
     */
    public static void cancelOwner(ServerPlayer player) {
        ArmyOrders state = army(player.m_284548_().m_7654_());
        List<UUID> ids = state.active.entrySet().stream()
                .filter(entry -> entry.getValue().owner.m_20148_().equals(player.m_20148_()))
                .map(Map.Entry::getKey)
                .toList();
        ids.forEach(id -> remove(state, id));
        state.last.remove(player.m_20148_());
    }

    /**
     * Removes both the entity's own state and, when the entity differs from it, the state of its
     * command unit, so a rider or a mount stops the shared order.
     */
    public static void cancelUnit(Mob entity) {
        CustomSiegeTransport.cancel(entity);
        ArmyOrders state = army(UnitService.requireServer(entity).m_7654_());
        remove(state, entity.m_20148_());
        // Also cancel the order of the command unit this entity belongs to.
        Mob body = MountService.commandUnit(entity);
        if (body != entity) {
            remove(state, body.m_20148_());
        }
    }

    /** Cancels only this entity's own order, not that of its command unit. */
    public static void cancelOwnUnit(Mob entity) {
        // Only the entity's own state is removed, after any siege transport is cancelled.
        CustomSiegeTransport.cancel(entity);
        remove(army(UnitService.requireServer(entity).m_7654_()), entity.m_20148_());
    }

    /** Rebuilds the unit's path after its locomotion mode changed. */
    public static void refreshLocomotion(Mob entity) {
        // The path is always dropped so that tick rebuilds it for the new locomotion.
        Mob body = MountService.commandUnit(entity);
        Running state = army(UnitService.requireServer(entity).m_7654_()).active.get(body.m_20148_());
        if (state != null && state.handle != null) {
            state.handle.close();
            state.handle = null;
        }
        // In ground mode the hold point, every target in the queue and every patrol point are
        // projected onto the ground, falling back to the original point when there is no
        // projection. Orders whose target is null are kept as they are.
        if (HybridLocomotion.get(entity)
                == HybridLocomotion.Mode.GROUND) {
            // A ground unit projects its order targets and home onto the ground.
            UnaryOperator<Vec3> grounded = point -> point == null
                    ? null
                    : FormationTerrain.groundProjection(entity, point).orElse(point);
            if (state != null) {
                state.holdPosition = grounded.apply(state.holdPosition);
                state.queue = new MovementQueue(state.queue.orders().stream().map(order ->
                        order.target() == null ? order
                                : new MovementOrder(order.action(), grounded.apply(order.target()), null))
                        .toList());
                if (state.patrol != null) {
                    state.patrol = new PatrolRoute(
                            state.patrol.points().stream().map(grounded).toList(),
                            state.patrol.index(), state.patrol.reverse());
                }
            }
            // The home is read from the command unit's persistent tag. When that tag is empty, the
            // entity's current position serves as the anchor before projection.
            CompoundTag home = body.getPersistentData()
                    .m_128469_("hyw_recruitment_manager:home");
            Vec3 anchor = home.m_128456_() ? entity.m_20182_() : new Vec3(
                    home.m_128459_("x"), home.m_128459_("y"), home.m_128459_("z"));
            CombatService.setHome(body, grounded.apply(anchor));
        }
        // A formation member also has its flight altitude refreshed by the formation service.
        if (state != null && state.formationId != null) {
            FormationService.refreshFlightAltitude(state.owner, Set.of(body.m_20148_()));
        }
    }

    /** Orders an owned unit to follow the given entity. */
    public static boolean followUnit(ServerPlayer player, Mob follower, Entity followed) {
        // The checks cover the player being available, ownership, self-follow, the followed entity
        // being alive, the player's level for both entities, and the target position being within
        // range.
        if (!available(player)
                || !owned(player, follower)
                || followed == follower
                || !followed.m_6084_()
                || follower.m_9236_() != player.m_9236_()
                || followed.m_9236_() != player.m_9236_()
                || !validDestination(player, followed.m_20182_())) {
            return false;
        }
        // Clear any existing order before the follow starts.
        cancelUnit(follower);
        if (follower instanceof BaseCombatEntity native_unit
                && !MountService.isManagedRider(follower)) {
            NativeMovementAdapter.follow(List.of(native_unit), followed, false);
            return true;
        }
        return submit(army(player.f_8924_), player, follower, MovementOrder.follow(followed.m_20148_()),
                followed.m_20182_(), false, false) == MovementResponse.UnitStatus.ACCEPTED;
    }

    /** Whether the unit currently has a follow order. */
    public static boolean isFollowing(Mob actor) {
        // A native unit that is not a managed rider is asked directly. Any other unit is asked
        // through its command unit's managed queue.
        if (actor instanceof BaseCombatEntity native_unit
                && !MountService.isManagedRider(actor)) {
            return native_unit.getActiveFollowTargetEntity() != null;
        }
        Running state = army(UnitService.requireServer(actor).m_7654_())
                .active.get(MountService.commandUnit(actor).m_20148_());
        return state != null && state.queue.current()
                .map(order -> order.action() == MovementAction.FOLLOW)
                .orElse(false);
    }

    /** Stops a follow order and keeps the unit where it is. */
    public static void stopFollowing(Mob actor) {
        // Does nothing unless a follow is active. Otherwise the order is cancelled, native units
        // are stopped, and the home is set to where the driving body now stands.
        if (!isFollowing(actor)) {
            return;
        }
        cancelUnit(actor);
        if (actor instanceof BaseCombatEntity native_unit) {
            NativeMovementAdapter.stop(List.of(native_unit));
        }
        CombatService.setHome(actor, MountService.drivingMob(actor).m_20182_());
    }

    /** True while the unit's command body has a movement order. */
    public static boolean isActive(Mob actor) {
        return army(UnitService.requireServer(actor).m_7654_())
                .active.containsKey(MountService.commandUnit(actor).m_20148_());
    }

    /**
     * Sequence number of the current movement order, or {@link Long#MAX_VALUE} when none orders
     * against combat (no order, formation slots and holds).
     */
    public static long currentSequence(Mob actor) {
        // Example: a move with sequences [12, 13] returns 12. A formation slot, a hold, an empty
        // list or no state returns Long.MAX_VALUE, which submit treats as "no combat order to wait
        // behind".
        Running state = army(UnitService.requireServer(actor).m_7654_())
                .active.get(MountService.commandUnit(actor).m_20148_());
        return state == null
                || state.formationId != null
                || state.sequences.isEmpty()
                || state.queue.current().orElseThrow().action() == MovementAction.HOLD
                ? Long.MAX_VALUE : state.sequences.peekFirst();
    }

    /** True while the current movement order was issued after a combat order that is still running. */
    public static boolean waitsBehindCombat(Mob actor) {
        // Example: when the combat service's current sequence is 5 and the movement head is 7, 5 <
        // 7, so the movement waits. Formation slots and holds never wait.
        Running state = army(UnitService.requireServer(actor).m_7654_())
                .active.get(MountService.commandUnit(actor).m_20148_());
        return state != null
                && state.formationId == null
                && !state.sequences.isEmpty()
                && state.queue.current().orElseThrow().action() != MovementAction.HOLD
                && CombatService.currentSequence(MountService.commandUnit(actor))
                        < state.sequences.peekFirst();
    }

    /** Pauses or resumes pathfinding during combat without clearing the order. */
    public static void combatPaused(Mob actor, boolean paused) {
        // Stationary passengers are never paused. Setting the same value again changes nothing.
        if (MountService.stationaryPassenger(actor)) {
            return;
        }
        Running state = army(UnitService.requireServer(actor).m_7654_())
                .active.get(MountService.commandUnit(actor).m_20148_());
        if (state == null || state.combatPaused == paused) {
            return;
        }
        // The formation service is told, the path is released and any patrol dwell restarts, while
        // the queue and sequences stay untouched.
        state.combatPaused = paused;
        FormationService.readinessChanged(actor);
        if (state.handle != null) {
            // Release the path; the order itself is kept.
            state.handle.close();
            state.handle = null;
        }
        state.patrolResumeAt = -1L;
    }

    public static boolean isCombatPaused(Mob actor) {
        Running state = army(UnitService.requireServer(actor).m_7654_())
                .active.get(MountService.commandUnit(actor).m_20148_());
        return state != null && state.combatPaused;
    }

    /**
     * Whether the unit may fight the target under its current movement order.
     */
    public static boolean canFightDuringOrder(Mob actor, LivingEntity target) {
        // With no order, or during a patrol, any target may be fought. A follower may fight only
        // while ready and only targets within its start distance of the followed entity. A hold,
        // or a formation member at its final position, may fight within combat range, and any
        // other move may not fight.
        Running state = army(UnitService.requireServer(actor).m_7654_())
                .active.get(MountService.commandUnit(actor).m_20148_());
        if (state == null) {
            return true;
        }
        MovementOrder order = state.queue.current().orElseThrow();
        if (order.action() == MovementAction.PATROL) {
            return true;
        }
        if (order.action() == MovementAction.FOLLOW) {
            Entity followed = state.owner.m_284548_().m_8791_(order.followTarget());
            if (followed == null || !followed.m_6084_()) {
                return false;
            }
            // Example: with stop 3 and start 6, a separation of 2 blocks (4 squared) makes the
            // follower ready and one of 7 blocks (49 > 36) clears it. Between the two distances it
            // keeps its last state.
            double stop = FollowDistances.stop(actor);
            double start = FollowDistances.start(actor);
            double separation = MountService.drivingMob(MountService.commandUnit(actor))
                    .m_20280_(followed);
            if (separation <= stop * stop
                    || state.handle != null && state.handle.atDestination()) {
                state.followReady = true;
            }
            if (separation > start * start) {
                // Hysteresis: not ready again until back within the stop distance.
                state.followReady = false;
            }
            return state.followReady
                    && (target == null || target.m_20280_(followed) <= start * start);
        }
        if (order.action() != MovementAction.HOLD
                && (state.formationId == null || !isHoldingFormation(actor))) {
            return false;
        }
        // A holding unit only fights targets within its combat range.
        return target == null || CombatReach.inCombatRange(actor, target);
    }

    /** Sets the flight altitude of the selected units. */
    public static void setFlightAltitude(ServerPlayer player, int blocks) {
        setFlightAltitude(player, blocks, false);
    }

    /**
     * Altitudes below -1 or above 128 are ignored. Only selected command units that are owned, can
     * fly, can be navigated and stand at a valid position are changed.
     */
    public static void setFlightAltitude(ServerPlayer player, int blocks, boolean persistent) {
        if (!available(player) || blocks < -1 || blocks > 128) {
            return;
        }
        ArmyOrders army = army(player.f_8924_);
        HashSet<UUID> changed = new HashSet<>();
        for (UUID commandId : MountService.commandIds(player, SelectionService
                .snapshot(player).state().selected())) {
            if (!(player.m_284548_().m_8791_(commandId) instanceof Mob commandUnit)
                    || !owned(player, commandUnit)) {
                continue;
            }
            Mob body = MountService.drivingMob(commandUnit);
            if (!FlightAltitude.supports(body)
                    || !NavigationController.assess(body).supported()
                    || !validDestination(player, body.m_20182_())) {
                continue;
            }
            FlightAltitude.set(body, blocks, persistent);
            changed.add(commandId);
            // A running path refreshes its height. An idle unit gets an immediate hold when blocks
            // is 0 or more, so it moves to the new altitude.
            Running state = army.active.get(commandId);
            if (state != null && state.handle != null) {
                state.handle.refreshFlightHeight();
            } else if (blocks >= 0) {
                // An idle unit gets a hold order so it climbs to the new altitude.
                submit(army, player, commandUnit, MovementOrder.hold(), body.m_20182_(), false);
            }
        }
        FormationService.refreshFlightAltitude(player, changed);
    }

    /**
     * Moves a transport to the given point; returns the order lease if accepted, otherwise null.
     */
    public static Object transportTo(ServerPlayer player, Mob transport, Vec3 target) {
        // The returned lease is the Running object itself, and hasLease compares against it by
        // identity.
        if (!available(player) || !owned(player, transport)
                || !validDestination(player, target)
                || transport.m_9236_() != player.m_9236_()) {
            return null;
        }
        ArmyOrders army = army(player.f_8924_);
        MovementResponse.UnitStatus status = submit(army, player, transport,
                MovementOrder.move(target), target, false, false);
        return status == MovementResponse.UnitStatus.ACCEPTED
                ? army.active.get(transport.m_20148_()) : null;
    }

    /**
     * Sends a rider to its mount; returns the order lease if accepted, otherwise null.
     */
    public static Object approachMount(ServerPlayer player, Mob rider, Mob mount) {
        // Only ownership of rider and mount, the player's level and the mount position are checked
        // here. submit then applies its own checks.
        if (!owned(player, rider) || !owned(player, mount)
                || rider.m_9236_() != player.m_9236_()
                || mount.m_9236_() != player.m_9236_()
                || !validDestination(player, mount.m_20182_())) {
            return null;
        }
        ArmyOrders army = army(player.f_8924_);
        // A native rider is stopped before the managed approach takes over.
        if (rider instanceof BaseCombatEntity native_unit) {
            // Clear any native movement before the approach starts.
            NativeMovementAdapter.stop(List.of(native_unit));
        }
        MovementResponse.UnitStatus status = submit(army, player, rider,
                MovementOrder.follow(mount.m_20148_()), mount.m_20182_(), false, false);
        return status == MovementResponse.UnitStatus.ACCEPTED
                ? army.active.get(rider.m_20148_()) : null;
    }

    /**
     * Any new order installs a new Running object, so a lease from an earlier order stops
     * matching.
     */
    public static boolean hasLease(Mob rider, Object lease) {
        return lease != null && army(UnitService.requireServer(rider).m_7654_())
                .active.get(rider.m_20148_()) == lease;
    }

    /** True while the unit's current order is a hold. */
    public static boolean hasHoldOrder(Mob actor) {
        if (actor.m_9236_().f_46443_) {
            return false;
        }
        Running state = army(UnitService.requireServer(actor).m_7654_())
                .active.get(MountService.commandUnit(actor).m_20148_());
        return state != null && state.queue.current().map(order ->
                order.action() == MovementAction.HOLD).orElse(false);
    }

    /**
     * True when a formation member is at its final position, or when a held unit has reached its hold point.
     */
    public static boolean isHoldingFormation(Mob actor) {
        // A formation member defers to the formation service. A held unit counts only once its
        // handle reports arrival, so a unit still moving to its hold point does not.
        Running state = army(UnitService.requireServer(actor).m_7654_())
                .active.get(MountService.commandUnit(actor).m_20148_());
        if (state != null && state.formationId != null) {
            return FormationService.isFinalPosition(actor);
        }
        return state != null && state.queue.current().map(order ->
                order.action() == MovementAction.HOLD).orElse(false)
                && state.handle != null && state.handle.atDestination();
    }

    /**
     * The server entry is removed first, then every remaining state is removed so its handle is
     * closed and its formation membership cleared.
     */
    public static void stop(MinecraftServer server) {
        ArmyOrders state = SERVERS.remove(server);
        if (state != null) {
            new ArrayList<>(state.active.keySet()).forEach(id -> remove(state, id));
        }
    }

    /**
     * Closes the handle. For a formation state it also finds the entity in the dimension stored
     * with the order and tells the formation service that membership ended; a level or entity that
     * cannot be found skips that step.
     */
    private static void remove(ArmyOrders army, UUID entityId) {
        Running removed = army.active.remove(entityId);
        if (removed != null && removed.handle != null) {
            removed.handle.close();
        }
        if (removed != null && removed.formationId != null) {
            // Leaving a formation updates its readiness and clears the membership.
            ServerLevel level = removed.owner.f_8924_.m_129880_(
                    ResourceKey.m_135785_(Registries.f_256858_, removed.dimension));
            Entity entity = level == null ? null : level.m_8791_(entityId);
            if (entity instanceof Mob member) {
                FormationService.readinessChanged(member);
            }
            if (entity != null) {
                FormationNetwork.membership(entity, null);
            }
        }
    }

    /**
     * Lookup failures thrown as IllegalArgumentException or IllegalStateException count as not
     * owned.
     */
    private static boolean owned(ServerPlayer player, Mob mob) {
        try {
            return UnitService.resolve(mob).filter(unit -> unit.canControl(player.m_20148_())).isPresent();
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            return false;
        }
    }

    /**
     * A FakePlayer passes the player-list identity check outright; any other player must be the
     * very instance the list holds for its UUID.
     */
    private static boolean available(ServerPlayer player) {
        // Fake players are not in the player list.
        return player.m_6084_() && !player.m_213877_() && !player.m_5833_()
                && (player instanceof FakePlayer
                || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player);
    }

    /**
     * Only MOVE and PATROL carry a fixed target. FOLLOW gives the followed entity's live position
     * or null, and any other action gives null.
     */
    private static Vec3 destination(ServerPlayer player, MovementOrder order) {
        if (order.action() == MovementAction.MOVE || order.action() == MovementAction.PATROL) {
            return order.target();
        }
        if (order.action() == MovementAction.FOLLOW) {
            Entity target = player.m_284548_().m_8791_(order.followTarget());
            return target != null && target.m_6084_() && !target.m_5833_()
                    ? target.m_20182_() : null;
        }
        return null;
    }

    /**
     * Points beyond 30,000,000 in x or z are refused, then range is compared squared. Example:
     * range 128 refuses a point 130 blocks away, since 16,900 > 16,384. The block position must
     * also pass three level checks.
     */
    private static boolean validDestination(ServerPlayer player, Vec3 target) {
        if (target == null || Math.abs(target.f_82479_) > 30_000_000 || Math.abs(target.f_82481_) > 30_000_000) {
            return false;
        }
        BlockPos pos = BlockPos.m_274446_(target);
        double range = HyrmConfig.MOVEMENT_RANGE.get();
        return player.m_20182_().m_82557_(target) <= range * range
                && !player.m_284548_().m_151570_(pos)
                && player.m_284548_().m_6857_().m_61937_(pos)
                && player.m_284548_().m_46805_(pos);
    }

    /**
     * The arrival radius is the follow stop distance capped at 8 for follows, 0.2 for holds and
     * 0.9 for other actions. The last value is never below 2400.
     */
    private static NavigationController.Settings settings(MovementOrder order, Mob rider) {
        int timeout = HyrmConfig.MOVEMENT_BLOCKED_TIMEOUT.get();
        double followRadius = Math.min(8.0, FollowDistances.stop(rider));
        return new NavigationController.Settings(
                HyrmConfig.MOVEMENT_SPEED.get(),
                order.action() == MovementAction.FOLLOW ? followRadius
                        : order.action() == MovementAction.HOLD ? 0.2 : 0.9,
                20,
                timeout,
                Math.max(2400, timeout));
    }

    /** Navigation settings for formation slots. */
    private static NavigationController.Settings formationSettings() {
        // Same form as settings() but with the fixed formation arrival radius for every slot.
        int timeout = HyrmConfig.MOVEMENT_BLOCKED_TIMEOUT.get();
        return new NavigationController.Settings(
                HyrmConfig.MOVEMENT_SPEED.get(),
                FORMATION_ARRIVAL_DISTANCE,
                20,
                timeout,
                Math.max(2400, timeout));
    }

    /**
     * A patrol reports its full list of points as patrol orders rather than the current leg; other
     * orders report the queue itself.
     */
    private static List<MovementOrder> route(Running state) {
        if (state == null) {
            return List.of();
        }
        return state.patrol == null
                ? state.queue.orders()
                : state.patrol.points().stream().map(MovementOrder::patrol).toList();
    }

    /**
     * Teleports a unit following its owner next to the owner when it falls too far behind,
     * checked at most once per second. Siege units are never teleported.
     */
    private static void followTeleport(ServerPlayer owner,
                                       Mob rider,
                                       MovementOrder order,
                                       Running state,
                                       long gameTime) {
        // Checked at most every 20 ticks. Only a unit following its own owner is considered, and
        // siege units never are.
        if (!FollowDistances.teleportEnabled(rider) || gameTime < state.nextFollowTeleportAt) {
            return;
        }
        state.nextFollowTeleportAt = gameTime + 20L;
        Entity followedEntity = owner.m_284548_().m_8791_(order.followTarget());
        if (!(followedEntity instanceof ServerPlayer target)
                || !target.m_20148_().equals(owner.m_20148_())) {
            return;
        }
        // The rider must resolve to a unit here, because orElseThrow throws when it does not.
        if (UnitService.resolve(rider).orElseThrow().identity().category() == UnitCategory.SIEGE) {
            return;
        }
        Mob driver = MountService.drivingMob(rider);
        double distanceSquared = driver.m_20280_(target);
        double teleportDistance = FollowDistances.teleport(rider);
        // Example: teleport distance 16 moves only a follower between 16 and 32 blocks away, that
        // is 256 < squared distance < 1024. Closer followers walk, and farther ones are not moved.
        if (distanceSquared <= teleportDistance * teleportDistance
                || distanceSquared >= 4.0 * teleportDistance * teleportDistance) {
            // Only a follower between one and two teleport distances away is moved.
            return;
        }
        // Search square rings around the owner, nearest first, at the same height before rows
        // above and below; wide rings only for the lower rows.
        for (int dy = 0; dy <= 5; dy++) {
            // Rings with radius 2 and up are tried, so the owner's own block and its direct
            // neighbours are never chosen. Rows up to 2 blocks up or down search to radius 10, and
            // rows 3 to 5 only to radius 5.
            int radiusLimit = dy <= 2 ? 10 : 5;
            for (int radius = 2; radius <= radiusLimit; radius++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Only cells on the edge of the square ring are tested; inner cells belong
                        // to smaller rings already checked.
                        if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                            continue;
                        }
                        // At the owner's own height one offset is enough, while other rows are
                        // tried above first and then below.
                        int[] offsets = dy == 0 ? new int[]{1} : new int[]{1, -1};
                        for (int offset : offsets) {
                            Vec3 center = Vec3.m_82539_(target.m_20183_().m_7918_(
                                    dx, dy * offset, dz));
                            Optional<Vec3> resolved = FormationTerrain.resolve(
                                    owner, driver, center, List.of(), 0);
                            if (resolved.isEmpty()
                                    || !FollowArrival.clear(driver, resolved.get())) {
                                continue;
                            }
                            // The first resolved, clear spot wins. The driving body is moved there
                            // and its velocity zeroed, and the rider's home moves with it.
                            driver.m_6021_(resolved.get().f_82479_,
                                    resolved.get().f_82480_,
                                    resolved.get().f_82481_);
                            driver.m_20256_(Vec3.f_82478_);
                            CombatService.setHome(rider, resolved.get());
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Every public lookup passes through here, so all state access runs on the server thread.
     */
    private static ArmyOrders army(MinecraftServer server) {
        HywCompatibility.requireServerThread(server);
        return SERVERS.computeIfAbsent(server, ignored -> new ArmyOrders());
    }

    /**
     * Removing before putting moves the unit to the end of insertion order. Past 256 entries the
     * oldest are evicted first.
     */
    private static void remember(ArmyOrders army,
                                 UUID owner,
                                 UUID entityId,
                                 MovementResponse.UnitStatus status) {
        LinkedHashMap<UUID, MovementResponse.UnitStatus> history =
                army.last.computeIfAbsent(owner, ignored -> new LinkedHashMap<>());
        history.remove(entityId);
        history.put(entityId, status);
        while (history.size() > 256) {
            history.remove(history.keySet().iterator().next());
        }
    }

    /**
     * Request-level rejection with an empty per-unit list.
     */
    private static MovementResponse rejected(MovementRequest request, MovementResponse.Result result) {
        return new MovementResponse(request.requestId(), result, List.of());
    }

    /**
     * NATIVE_HYW counts as success. Example: one ACCEPTED and one NOT_OWNED give PARTIAL, only
     * failures give REJECTED, and an empty list has no failure and so gives APPLIED.
     */
    public static MovementResponse response(long requestId,
                                            List<MovementResponse.UnitResult> results) {
        boolean accepted = results.stream()
                .anyMatch(result -> result.status().accepted()
                        || result.status() == MovementResponse.UnitStatus.NATIVE_HYW);
        boolean failed = results.stream()
                .anyMatch(result -> !result.status().accepted()
                        && result.status() != MovementResponse.UnitStatus.NATIVE_HYW);
        return new MovementResponse(
                requestId,
                failed ? (accepted ? MovementResponse.Result.PARTIAL : MovementResponse.Result.REJECTED)
                        : MovementResponse.Result.APPLIED,
                results);
    }
}
