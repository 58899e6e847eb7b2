/*
 * Runs one movement lease per server-side mob. Leases are kept in a weak map, and each installs a
 * CommandGoal at the lowest possible priority number so it is picked ahead of other movement
 * goals. The caller calls begin or beginExact, then calls Handle.tick once per server tick, and
 * ends with close. Each tick checks the mob and the destination, detects arrival, and then steers
 * in one of these ways: a break-through point, a clear line in combat pursuit, an asynchronous HYW
 * ground search, a native path query, or direct flight waypoints. Any result other than RUNNING
 * closes the lease. Static queries let other systems read the active lease. A thread-local marker
 * tells carrier checks which navigation calls this controller issued itself.
 */
package com.garmera.hywrecruitmentmanager.movement.navigation;

import com.garmera.hywrecruitmentmanager.breaking.BreakThroughService;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.ai.RangedCombatMovement;
import com.garmera.hywrecruitmentmanager.combat.ai.RetreatNavigation;
import com.garmera.hywrecruitmentmanager.compat.NativeBossActivation;
import com.garmera.hywrecruitmentmanager.compat.NativeNavigationCapabilities;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mixin.MoveControlStateAccess;
import com.garmera.hywrecruitmentmanager.mixin.PathNavigationTargetAccess;
import com.garmera.hywrecruitmentmanager.mixin.WallClimberNavigationAccess;
import com.garmera.hywrecruitmentmanager.mounts.CarrierFacing;
import com.garmera.hywrecruitmentmanager.mounts.MountNavigationRuntime;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.PlayerMountControl;
import com.garmera.hywrecruitmentmanager.mounts.siege.NativeSiegeService;
import com.garmera.hywrecruitmentmanager.movement.FlightAltitude;
import com.garmera.hywrecruitmentmanager.movement.HybridLocomotion;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.movement.NativeCombatPassengers;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.puppets.IPuppet;
import ydmsama.hundred_years_war.main.entity.pathing.GroupPathingManager;

/**
 * Owns ordinary movement navigation for one server-side entity at a time.
 *
 * <p>A caller creates a {@link Handle}, ticks it every server tick, and closes it when the
 * movement command is cancelled.</p>
 */
public final class NavigationController {
/**
 * Base range for path queries. With HYW routes it grows to the straight-line distance plus 24,
 * capped at 256. For example, a destination 100 blocks away gives a range of 124, and one 10
 * blocks away stays at 64.
 */
private static final int SEARCH_RANGE = 64;
/**
 * Integer.MIN_VALUE sorts the command goal ahead of every other goal. assess also treats any
 * conflicting goal already at this value as blocking, unless it is a CommandGoal.
 */
private static final int GOAL_PRIORITY = Integer.MIN_VALUE;
/**
 * Both the keys and the values are weak, so an entry can vanish, or its reference can be cleared.
 * Every lookup below therefore has to treat a missing entry, a cleared reference and a closed
 * handle as "no lease".
 */
private static final Map<Mob, WeakReference<Handle>> CONTROLLED = new WeakHashMap<>();
    /**
     * Holds the mob only while a Handle runs its own navigation calls. rejectAutonomousCarrierStop
     * lets those calls through and rejects every other call for a controlled carrier.
     */
    private static final ThreadLocal<Mob> ISSUING_NAVIGATION = new ThreadLocal<>();

private NavigationController() {
}

/**
 * Lets goal-selector code outside this class recognise the lease goal without access to the
 * private CommandGoal type.
 */
public static boolean isCommandGoal(Goal goal) {
    return goal instanceof CommandGoal;
}

public enum Capability {
    SUPPORTED, NO_AI, PASSENGER, UNSUPPORTED
}

/**
 * RUNNING is the only status a lease keeps while it stays open. finish stores any of the other
 * four and closes the handle.
 */
public enum Status {
    RUNNING, ARRIVED, BLOCKED, TIMED_OUT, INVALIDATED
}

/**
 * detail is a short code such as "no_ai" or "path_navigation". When the capability is not
 * SUPPORTED, begin throws it as the exception message.
 */
public record Assessment(Capability capability, String detail) {
    public Assessment {
        Objects.requireNonNull(capability, "capability");
        Objects.requireNonNull(detail, "detail");
    }

    public boolean supported() {
        return capability == Capability.SUPPORTED;
    }
}

/**
 * Each component is range-checked on construction. maxDurationTicks must be at least
 * blockedTimeoutTicks: with a blocked timeout of 600, a duration of 400 is rejected. The duration
 * is only the starting route budget, and applyPath and break-through waits can extend it up to
 * 72000.
 */
public record Settings(double speed, double arrivalDistance, int repathIntervalTicks,
                       int blockedTimeoutTicks, int maxDurationTicks) {
    public Settings {
        if (!Double.isFinite(speed) || speed <= 0.0 || speed > 4.0)
            throw new IllegalArgumentException("Navigation speed must be in (0, 4]");
        if (!Double.isFinite(arrivalDistance) || arrivalDistance < 0.01 || arrivalDistance > 8.0)
            throw new IllegalArgumentException("Arrival distance must be in [0.01, 8]");
        if (repathIntervalTicks < 5 || repathIntervalTicks > 200)
            throw new IllegalArgumentException("Repath interval must be in [5, 200] ticks");
        if (blockedTimeoutTicks < 20 || blockedTimeoutTicks > 2400)
            throw new IllegalArgumentException("Blocked timeout must be in [20, 2400] ticks");
        if (maxDurationTicks < blockedTimeoutTicks || maxDurationTicks > 72_000)
            throw new IllegalArgumentException(
                    "Order duration must cover the blocked timeout and be at most 72000 ticks");
    }
}

/**
 * The checks run in order and the first one that matches decides the result. For example, a mob
 * that fails the no-AI check while also riding reports NO_AI, not PASSENGER. Slimes and shulkers
 * pass only when they fly directly or are in water-depth mode.
 */
public static Assessment assess(Mob mob) {
    UnitService.requireServer(mob);
    if (mob.m_21525_()) return new Assessment(Capability.NO_AI, "no_ai");
    if (mob.m_20159_() || hasUncontrolledPassenger(mob)) {
        return new Assessment(Capability.PASSENGER, "mount_adapter_required");
    }
    if (mob.m_5803_()) return new Assessment(Capability.UNSUPPORTED, "sleeping");
    if ((mob instanceof Slime || mob instanceof Shulker) && !usesDirectFlight(mob)
            && !WaterDepth.active(mob)) {
        return new Assessment(Capability.UNSUPPORTED, "special_movement_adapter_required");
    }
    // The mob is refused if any goal uses MOVE or LOOK and either fails its m_6767_ check or
    // already holds GOAL_PRIORITY. A CommandGoal is exempt from this.
    if (mob.f_21345_.m_25386_().anyMatch(goal -> conflicts(goal)
            && (!goal.m_6767_() || goal.m_26012_() == GOAL_PRIORITY)
            && !(goal.m_26015_() instanceof CommandGoal))) {
        return new Assessment(Capability.UNSUPPORTED, "non_interruptible_movement");
    }
    return new Assessment(Capability.SUPPORTED, usesDirectFlight(mob)
            ? "native_flight_control" : "path_navigation");
}

/** Captives, a puppet's own owner and controlled or autonomous mounts do not count as steering passengers. */
private static boolean hasUncontrolledPassenger(Mob mob) {
    // A mob with no passengers cannot have an uncontrolled one.
    if (!mob.m_20160_())
        return false;
    if (NativeCombatPassengers.onlyCaptives(mob))
        return false;
    // A puppet is exempt when the passenger from m_146895_ is a player whose m_20148_ equals the
    // puppet's m_21805_().
    if (mob instanceof IPuppet && mob instanceof BaseCombatEntity puppet
            && mob.m_146895_() instanceof Player owner && owner.m_20148_().equals(puppet.m_21805_())) {
        return false;
    }
    // Any remaining passenger counts as uncontrolled unless the mob is a controlled mount, an
    // autonomous player mount or a siege entity.
    return !MountService.isControlledMount(mob) && !PlayerMountControl.autonomous(mob)
            && !NativeSiegeService.isSiege(mob);
}

/**
 * For mobs that HybridLocomotion supports, only its flying state decides the answer. The one
 * exception is an airborne recovery while a command is active and the mob is fighting. The
 * entity-type list below is never consulted for these mobs.
 */
public static boolean usesDirectFlight(Mob mob) {
    if (HybridLocomotion.supports(mob)) {
        return HybridLocomotion.flying(mob)
                || recoveringAirborneCombat(mob) && isControlled(mob) && CombatService.isFighting(mob);
    }
    return NativeBossActivation.directFlight(mob)
            || NativeNavigationCapabilities.flying(mob)
            || mob instanceof FlyingMob || mob instanceof Vex || mob instanceof WitherBoss
            || mob instanceof EnderDragon || mob instanceof Bat || FlightAltitude.active(mob)
            || CustomCommandSteering.directFlight(mob);
}

/**
 * Returns the altitude- or depth-adjusted steering point when the lease resolves altitude,
 * otherwise the raw destination. Returns null with no open lease.
 */
public static Vec3 commandedTarget(Mob mob) {
    var reference = CONTROLLED.get(mob);
    Handle handle = reference == null ? null : reference.get();
    return handle == null || handle.closed ? null : handle.flightDestination();
}

/** True while an auto-mode hybrid mob that can fly is airborne away from its supported floor. */
public static boolean recoveringAirborneCombat(Mob mob) {
    // Only AUTO-mode, flight-capable mobs that fail the m_20096_ check qualify. A missing floor,
    // or a height gap above 0.6, counts as airborne. For example, with the floor at 64.0 and the
    // mob at 65.0 the gap is 1.0, so it is recovering.
    if (HybridLocomotion.get(mob) != HybridLocomotion.Mode.AUTO
            || !HybridLocomotion.capabilities(mob).flight() || mob.m_20096_()) return false;
    double floor = ManagedGroundNodeEvaluator.supportedFloor(mob.m_9236_(), mob.m_20183_());
    return !Double.isFinite(floor) || Math.abs(mob.m_20186_() - floor) > 0.6;
}

/** True while a running command drives ground navigation outside of combat. */
public static boolean hasGroundCommand(Mob mob) {
    // Requires every listed condition to hold. Combat pause, waiting behind combat, fighting,
    // flight altitude or direct flight each hand the mob back to other movement code.
    var reference = CONTROLLED.get(mob);
    Handle handle = reference == null ? null : reference.get();
    return handle != null && !handle.closed && handle.goalRunning
            && handle.navigation instanceof GroundPathNavigation
            && !FlightAltitude.active(mob) && !usesDirectFlight(mob)
            && MovementService.isActive(mob) && !MovementService.isCombatPaused(mob)
            && !MovementService.waitsBehindCombat(mob) && !CombatService.isFighting(mob);
}

/** Returns the point the active command is currently steering toward, or null. */
public static Vec3 commandedPathTarget(Mob mob) {
    var reference = CONTROLLED.get(mob);
    Handle handle = reference == null ? null : reference.get();
    // Returns null until the first path attempt, because no route exists yet. After that,
    // candidates are tried in priority order: the break-through waypoint, the flight waypoint, the
    // exact destination, and finally the current path node.
    if (handle == null || handle.closed || !handle.goalRunning || handle.firstPathAttemptAt < 0)
        return null;
    if (handle.terrainWaypoint != null)
        return handle.terrainWaypoint;
    if (usesDirectFlight(mob))
        return handle.flightWaypoint();
    if (handle.canApproachExactDestination())
        return handle.destination;
    // A path node is reported only while the navigation still follows the lease's own path and
    // that path is not finished. A path swapped in by other code yields null.
    return handle.ownedPath == null || handle.navigation.m_26570_() != handle.ownedPath
            || handle.ownedPath.m_77392_()
            ? null
            : ManagedGroundNodeEvaluator.movementPoint(mob, handle.ownedPath,
                    handle.ownedPath.m_77399_());
}

/** Re-aims the move control at the terrain waypoint, or at the exact destination when it is reachable. */
public static void applyExactApproach(Mob mob) {
    var reference = CONTROLLED.get(mob);
    Handle handle = reference == null ? null : reference.get();
    if (handle == null || handle.closed)
        return;
    // The terrain waypoint is used only while the goal runs, because tick resets it each tick and
    // sets it again only while break-through steering applies.
    if (handle.goalRunning && handle.terrainWaypoint != null)
        handle.wanted(handle.terrainWaypoint, handle.speed());
    else if (handle.canApproachExactDestination())
        handle.wanted(handle.destination, handle.speed());
}

/** Converts a leased command speed to the current route's vanilla speed modifier. */
public static void refreshCommandSpeed(Mob mob) {
    var reference = CONTROLLED.get(mob);
    Handle handle = reference == null ? null : reference.get();
    // Changes the speed only while the navigation still follows the lease's path, so a path
    // started by other code keeps its own speed.
    if (handle == null || handle.closed || handle.ownedPath == null
            || handle.navigation.m_26570_() != handle.ownedPath)
        return;
    handle.navigation.m_26517_(handle.speed());
}

public static double commandedSpeed(Mob mob) {
    var reference = CONTROLLED.get(mob);
    Handle handle = reference == null ? null : reference.get();
    return handle == null || handle.closed ? 0.0 : handle.speed();
}

/** Snapshot of at most {@code limit} (and never more than 256) route nodes; empty without HYW pathfinding. */
public static List<BlockPos> routeNodes(Mob mob, int limit) {
    var reference = CONTROLLED.get(mob);
    Handle handle = reference == null ? null : reference.get();
    // Returns nothing unless the mob's template enables HYW pathfinding. Without an open lease,
    // the mob's current navigation path is read instead.
    if (!NativeTemplateSettings.behavior(mob).hywPathfinding()) return List.of();
    var path = handle != null && !handle.closed ? handle.ownedPath : mob.m_21573_().m_26570_();
    if (path == null || path.m_77392_())
        return List.of();
    var nodes = new ArrayList<BlockPos>();
    // A lease's own path starts at its current node. Group pathfinding, or reading without a
    // lease, starts at node 0. The count is capped at min(256, limit): a limit of 500 gives 256
    // nodes, and a limit of 0 or below gives an empty list.
    int first = handle != null && !handle.closed && !handle.groupPathfinding ? path.m_77399_() : 0;
    for (int i = first; i < path.m_77398_() && nodes.size() < Math.min(256, limit); i++)
        nodes.add(path.m_77396_(i).m_7949_());
    return List.copyOf(nodes);
}

/** Estimated travel speed for the mob's current kind of locomotion. */
public static double formationTravelSpeed(Mob mob) {
    // The ground speed falls back to 0.2 when the attribute instance is absent. In water it is
    // scaled by 0.65 and clamped to [0.06, 0.65], then multiplied by the template's swimming
    // multiplier. For example, a ground speed of 0.3 gives 0.195 before the multiplier. Direct
    // flyers use a fixed 0.35.
    double ground = mob.m_21051_(Attributes.f_22279_) == null ? 0.2
            : mob.m_21133_(Attributes.f_22279_);
    if (WaterDepth.active(mob))
        return Mth.m_14008_(ground * 0.65, 0.06, 0.65)
                * NativeTemplateSettings.behavior(mob).extensions().effectiveSwimmingSpeedMultiplier();
    if (usesDirectFlight(mob))
        return 0.35;
    // The 0.0001 floor keeps the division by nominal speed in applyPath finite.
    return Math.max(0.0001, ground);
}

/**
 * The speed eases off near the target: the magnitude is the smaller of the travel speed and 0.35
 * times the remaining distance. For example, a travel speed of 0.35 at 0.5 blocks away gives
 * 0.175. With no target the result is the zero vector.
 */
public static Vec3 commandedFlightVelocity(Mob mob) {
    Vec3 target = commandedPathTarget(mob);
    if (target == null)
        return Vec3.f_82478_;
    Vec3 delta = target.m_82546_(mob.m_20182_());
    double speed = formationTravelSpeed(mob) * commandedSpeed(mob);
    return delta.m_82541_().m_82490_(Math.min(speed, delta.m_82553_() * 0.35));
}

/** Moves a commanded direct flyer one tick on the server; skipped while a player controls it. */
public static boolean travelCommandedFlight(Mob mob) {
    // Runs only on the server, for a controlled direct flyer that no player is driving. Returning
    // true tells the caller the lease has handled this tick's travel.
    if (mob.m_9236_().f_46443_ || !usesDirectFlight(mob) || !isControlled(mob))
        return false;
    if (mob.m_6688_() instanceof net.minecraft.world.entity.player.Player)
        return false;
    Vec3 velocity = commandedFlightVelocity(mob);
    mob.m_20256_(velocity);
    mob.m_6478_(MoverType.SELF, velocity);
    mob.m_183634_();
    mob.m_267651_(true);
    return true;
}

/** Clears native movement input of a commanded direct flyer and turns it toward its steering target. */
public static boolean tickCommandedFlight(Mob mob) {
    // Zeroing the three movement inputs stops the mob's own input from fighting the commanded
    // velocity from travelCommandedFlight.
    if (!usesDirectFlight(mob) || !isControlled(mob) || mob.m_6688_() instanceof net.minecraft.world.entity.player.Player)
        return false;
    Vec3 target = commandedPathTarget(mob);
    mob.m_21570_(0.0F);
    mob.m_21567_(0.0F);
    mob.m_21564_(0.0F);
    // Turning is skipped in stationary combat, so the mob keeps facing its attack target. Turning
    // is also skipped for horizontal offsets too small to give a stable angle.
    if (target != null && !isStationaryCombat(mob)) {
        Vec3 delta = target.m_82546_(mob.m_20182_());
        if (delta.m_165925_() > 0.01) {
            // Subtracting 90 degrees converts atan2 of z and x into yaw. A target straight along
            // +Z gives atan2 = 90 degrees, so the yaw is 0. The turn is limited to 30 degrees per
            // call.
            float yaw = CarrierFacing.modelYaw(mob,
                    (float) Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0F);
            mob.m_146922_(Mth.m_14094_(mob.m_146908_(), yaw, 30.0F));
            mob.m_5618_(mob.m_146908_());
            mob.m_5616_(mob.m_146908_());
        }
    }
    return true;
}

/**
 * Water-depth targeting takes precedence over flight altitude when both could apply.
 */
private static Vec3 resolveTarget(Mob mob, Vec3 destination) {
    return WaterDepth.active(mob) ? WaterDepth.target(mob, destination)
            : FlightAltitude.target(mob, destination);
}

private static Vec3 steeringTarget(Mob mob, Vec3 destination) {
    return WaterDepth.active(mob) ? WaterDepth.steeringTarget(mob, destination)
            : FlightAltitude.steeringTarget(mob, destination);
}

/**
 * The path argument is not examined, so path and stop requests for a carrier are rejected under
 * the same rule.
 */
public static boolean rejectAutonomousCarrierPath(Mob mob, Path path) {
    return rejectAutonomousCarrierStop(mob);
}

/**
 * The call is rejected only for controlled carriers, custom-steered mobs or mobs on hold, and only
 * when the request did not come from this controller's issueNavigation or queryNavigation.
 */
public static boolean rejectAutonomousCarrierStop(Mob mob) {
    return (MountService.isArmyCarrier(mob) || CustomCommandSteering.supports(mob)
            || MovementService.hasHoldOrder(mob)) && isControlled(mob)
            && ISSUING_NAVIGATION.get() != mob;
}

/** Allows only the active command path's exact horizontal and near vertical nodes. */
public static boolean permitsCarrierMove(Mob mob, double x, double y, double z) {
    // Moves not covered by the carrier rule pass. With no lease or no live owned path, a governed
    // carrier may not move at all.
    if (!rejectAutonomousCarrierStop(mob))
        return true;
    var reference = CONTROLLED.get(mob);
    Handle handle = reference == null ? null : reference.get();
    if (handle == null || handle.ownedPath == null || handle.ownedPath.m_77392_())
        return false;
    // While MountNavigationRuntime ticks and the navigation still follows the owned path, every
    // move is accepted without comparing coordinates.
    if (MountNavigationRuntime.isTicking(mob)
            && mob.m_21573_().m_26570_() == handle.ownedPath)
        return true;
    // Otherwise the target must match the current path node within 1.0E-4 horizontally and within
    // one block vertically.
    Vec3 node = handle.ownedPath.m_77380_(mob);
    return Math.abs(node.f_82479_ - x) < 1.0E-4
            && Math.abs(node.f_82481_ - z) < 1.0E-4
            && Math.abs(node.f_82480_ - y) <= 1.0;
}

/**
 * The mob counts as stationary in combat only when it is held at arrival, is inside the arrival
 * radius and has a target that passes the m_6084_ check.
 */
public static boolean isStationaryCombat(Mob mob) {
    var reference = CONTROLLED.get(mob);
    Handle handle = reference == null ? null : reference.get();
    return handle != null && !handle.closed && handle.heldAtArrival && handle.atDestination()
            && mob.m_5448_() != null && mob.m_5448_().m_6084_();
}

/**
 * Compares against the resolved destination, not the requested one. A caller passing a point more
 * than 1.0E-6 away from it, for example before the altitude adjustment, gets an empty result
 * rather than false.
 */
public static Optional<Boolean> atLeasedDestination(Mob mob, Vec3 target) {
    var reference = CONTROLLED.get(mob);
    Handle handle = reference == null ? null : reference.get();
    return handle == null || handle.closed || handle.destination.m_82557_(target) > 1.0E-6
            ? Optional.empty()
            : Optional.of(handle.atDestination());
}

private static boolean conflicts(Goal goal) {
    return goal.m_7684_().contains(Goal.Flag.MOVE) || goal.m_7684_().contains(Goal.Flag.LOOK);
}

/**
 * Returns false on the side where the level's m_5776_ check holds. The lease must be open, the mob
 * must pass both liveness checks and it must still be in the level the lease began in.
 */
public static boolean isControlled(Mob mob) {
    if (mob.m_9236_().m_5776_()) return false;
    var reference = CONTROLLED.get(mob);
    Handle handle = reference == null ? null : reference.get();
    return handle != null && !handle.closed && mob.m_6084_() && !mob.m_213877_()
            && mob.m_9236_() == handle.level;
}

/**
 * Determines whether {@code navigation} follows a ground path owned by natural combat routes,
 * retreat navigation, or the active command lease while {@link MountNavigationRuntime} ticks.
 */
public static boolean followsOwnedGroundPath(Mob mob, PathNavigation navigation) {
    // Riders, non-ground navigations, direct flyers and water-depth mobs never qualify. Natural
    // combat routes and retreat navigation are checked before the command lease.
    if (mob.m_9236_().f_46443_ || mob.m_20159_() || !(navigation instanceof GroundPathNavigation)
            || usesDirectFlight(mob) || WaterDepth.active(mob)) return false;
    if (NaturalCombatRoutes.ownsPath(mob, navigation))
        return true;
    if (RangedCombatMovement.retreating(mob) && RetreatNavigation.ownsPath(mob, navigation))
        return true;
    // A command lease counts only while MountNavigationRuntime ticks, and only for its own
    // unfinished path on the mob's current navigation.
    if (!MountNavigationRuntime.isTicking(mob)) return false;
    var reference = CONTROLLED.get(mob);
    Handle handle = reference == null ? null : reference.get();
    return handle != null && !handle.closed && handle.navigation == navigation
            && mob.m_21573_() == navigation && handle.ownedPath != null
            && navigation.m_26570_() == handle.ownedPath && !handle.ownedPath.m_77392_();
}

/**
 * Resolves the destination through water depth or flight altitude. beginExact keeps the
 * destination exactly as given.
 */
public static Handle begin(Mob mob, Vec3 destination, Settings settings, long now) {
    return begin(mob, destination, settings, now, true);
}

public static Handle beginExact(Mob mob, Vec3 destination, Settings settings, long now) {
    return begin(mob, destination, settings, now, false);
}

private static Handle begin(Mob mob, Vec3 destination, Settings settings, long now,
                            boolean resolveAltitude) {
    // HybridLocomotion.enforce runs before assess, so the capability check sees the enforced
    // locomotion mode. A second lease on the same mob throws instead of replacing the first.
    Objects.requireNonNull(settings, "settings");
    HybridLocomotion.enforce(mob);
    Assessment assessment = assess(mob);
    if (!assessment.supported())
        throw new IllegalArgumentException(assessment.detail());
    requireDestination(destination);
    if (now < 0) throw new IllegalArgumentException("Negative navigation tick");
    if (isControlled(mob)) throw new IllegalStateException(
            "Mob already has an active navigation lease");
    HywGroundRoutes.resetFailedRoute(mob);
    // The handle is registered before its goal is added, so isControlled already holds if the goal
    // selector starts the goal immediately.
    Handle handle = new Handle(mob, destination, settings, now, resolveAltitude);
    CONTROLLED.put(mob, new WeakReference<>(handle));
    mob.f_21345_.m_25352_(GOAL_PRIORITY, handle.goal);
    return handle;
}

private static void requireDestination(Vec3 destination) {
    // Each coordinate must be finite and within 3.0E7 in absolute value. For example, x = 4.0E7 or
    // y = NaN throws.
    Objects.requireNonNull(destination, "destination");
    if (!Double.isFinite(destination.f_82479_) || !Double.isFinite(destination.f_82480_)
            || !Double.isFinite(destination.f_82481_) || Math.abs(destination.f_82479_) > 3.0E7
            || Math.abs(destination.f_82481_) > 3.0E7 || Math.abs(destination.f_82480_) > 3.0E7) {
        throw new IllegalArgumentException("Navigation destination must be finite world coordinates");
    }
}

/**
 * One movement lease for one mob. Its state is read by the static queries above through
 * CONTROLLED, and its timers are all measured in the caller's tick clock.
 */
public static final class Handle implements AutoCloseable {
    private final Mob mob;
    private final ServerLevel level;
    private PathNavigation navigation;
    private final Settings settings;
    private final long startedAt;
    private final CommandGoal goal;
    private Vec3 destination, requestedDestination, progressPosition;
    /**
     * firstPathAttemptAt stays -1 until the first route attempt. The blocked and timed-out checks
     * only start after that. routeDurationTicks begins at the settings maximum and only grows.
     */
    private long lastProgressAt, nextRepathAt, firstPathAttemptAt = -1L, routeDurationTicks;
    /**
     * Records the tick on which a break-through wait last extended the route budget, so two calls
     * to tick in one game tick add only one tick.
     */
    private long terrainWaitTick = Long.MIN_VALUE;
    private Path ownedPath;
    /**
     * Cache for safeFlightPoint: the probed point, where the mob stood when probing, the probe's
     * result and the tick until which it stays valid.
     */
    private Vec3 flightProbePoint, flightProbeOrigin, flightProbeResult;
    private long flightProbeUntil;
    /**
     * plannedDestination is the destination at the last replan. searchOrigin is the mob position
     * at that time. Both feed the repath and continuation decisions.
     */
    private Vec3 plannedDestination, searchOrigin;
    private boolean goalRunning;
    private boolean closed;
    private Float facingYaw;
    private Status status = Status.RUNNING;
    private boolean heldAtArrival;
    private double speedMultiplier = 1.0;
    private boolean formationPaceWaiting;
    private boolean following;
    private final boolean resolveAltitude;
    private HywGroundRoutes.Search routeSearch;
    private Vec3 terrainWaypoint;
    private boolean combatPursuit;
    private final CombatPursuit.LocalProbe pursuitProbe = new CombatPursuit.LocalProbe();
    /**
     * Stays 0 until set. atDestination uses it only while held at arrival, and only when it
     * exceeds the arrival distance.
     */
    private double arrivalHysteresis;

    /**
     * The current navigation is captured here, and refreshNativeNavigation later detects when the
     * mob replaces it. nextRepathAt = now lets the first tick plan a route.
     */
    private Handle(Mob mob, Vec3 destination, Settings settings, long now, boolean resolveAltitude) {
        this.mob = mob;
        this.level = UnitService.requireServer(mob);
        this.navigation = mob.m_21573_();
        this.requestedDestination = destination;
        this.resolveAltitude = resolveAltitude;
        this.destination = resolveAltitude ? NavigationController.resolveTarget(mob, destination) : destination;
        this.settings = settings;
        this.routeDurationTicks = settings.maxDurationTicks();
        this.startedAt = now;
        this.progressPosition = mob.m_20182_();
        this.lastProgressAt = now;
        this.nextRepathAt = now;
        this.goal = new CommandGoal(this);
    }

    public Vec3 destination() { return destination; }

    /** Recomputes the resolved destination altitude and drops the arrival hold when it moved. */
    public void refreshFlightHeight() {
        // When the resolved point moves more than 1.0E-6, the arrival hold is released, so a
        // changed flight height is approached again rather than treated as reached.
        Vec3 resolved = resolveAltitude ? NavigationController.resolveTarget(mob, requestedDestination)
                : requestedDestination;
        if (destination.m_82557_(resolved) > 1.0E-6) heldAtArrival = false;
        destination = resolved;
    }
    public Status status() { return status; }
    public boolean atDestination() {
        // While held, the radius widens to the hysteresis value. For example, an arrival distance
        // of 1.0 with a hysteresis of 2.5 keeps the mob arrived until it drifts 2.5 away.
        double radius = heldAtArrival ? Math.max(settings.arrivalDistance(), arrivalHysteresis)
                : settings.arrivalDistance();
        Vec3 delta = mob.m_20182_().m_82546_(destination);
        // Flyers and swimmers use a full sphere. Ground mobs use a horizontal disc and must also
        // be within 0.6 vertically.
        if (NavigationController.usesDirectFlight(mob) || WaterDepth.active(mob)
                || navigation instanceof FlyingPathNavigation
                || navigation instanceof WaterBoundPathNavigation)
            return delta.m_82556_() <= radius * radius;
        return delta.m_165925_() <= radius * radius && Math.abs(delta.f_82480_) <= 0.6;
    }

    /** Larger arrival radius used while the mob is held at its arrival point. */
    public void setArrivalHysteresis(double radius) {
        // Accepts only values from the arrival distance up to 8.0.
        if (!Double.isFinite(radius) || radius < settings.arrivalDistance() || radius > 8.0)
            throw new IllegalArgumentException(
                    "Arrival hysteresis must cover the arrival radius and be at most eight blocks");
        arrivalHysteresis = radius;
    }

    public void setSpeedMultiplier(double multiplier) {
        // A multiplier of 0 is allowed. The new speed is pushed into the active path at once, but
        // only if that path is still the lease's own.
        if (!Double.isFinite(multiplier) || multiplier < 0.0 || multiplier > 1.0)
            throw new IllegalArgumentException("Invalid formation speed multiplier");
        speedMultiplier = multiplier;
        if (ownedPath != null && navigation.m_26570_() == ownedPath)
            navigation.m_26517_(speed());
    }

    public void setFormationPaceWaiting(boolean waiting) {
        formationPaceWaiting = waiting;
    }

    private double speed() {
        double requested = NativeCommandMotion.commandSpeed(mob, settings.speed(), speedMultiplier);
        // Braking applies only to fine arrivals under 0.1 that have not yet arrived.
        if (settings.arrivalDistance() >= 0.1 || atDestination()) return requested;
        // For example, with a requested speed of 1.0 at 0.3 blocks the braking factor is 0.4. An
        // attribute value of 0.25 gives a minimum of 0.32, so the result is min(1.0, max(0.32,
        // 0.4)) = 0.4.
        double braking = Math.min(1.0, mob.m_20182_().m_82554_(destination) / 0.75);
        double minimum = 0.08 / Math.max(0.01, mob.m_21133_(Attributes.f_22279_));
        return Math.min(requested, Math.max(minimum, requested * braking));
    }
    /**
     * Finite yaw only. CommandGoal applies it once the mob is at its destination and has no live
     * target.
     */
    public void setFacingYaw(float yaw) {
        UnitService.requireServer(mob);
        if (!Float.isFinite(yaw))
            throw new IllegalArgumentException("Facing yaw must be finite");
        facingYaw = yaw;
    }

    /** Whether the lease wants a new route on this tick. */
    public boolean requestsRepath() {
        UnitService.requireServer(mob);
        // Break-through work vetoes a repath first, and so does a clear pursuit line. Then a
        // closed or idle lease, a pending search, an early tick or arrival refuse one.
        if (BreakThroughService.commanded(mob, destination))
            return false;
        if (BreakThroughService.working(mob))
            return false;
        if (combatPursuit && !closed && goalRunning
                && pursuitProbe.clear(mob, destination, level.m_46467_()))
            return false;
        if (closed || !goalRunning || routeSearch != null || level.m_46467_() < nextRepathAt
                || atDestination()) return false;
        // A path that ended short and has been followed halfway always forces a continuation
        // search.
        if (needsContinuation(mob, ownedPath, searchOrigin))
            return true;
        // An existing route is kept while it is still followed and unfinished, and the goal has
        // drifted under the threshold: 1.0 when following, 0.25 normally, or a distance-based
        // value in pursuit. Progress must also be more recent than half the blocked timeout.
        if (ownedPath != null && (usesDirectFlight(mob) || navigation.m_26570_() == ownedPath)
                && !ownedPath.m_77392_() && !navigation.m_26577_()
                && plannedDestination != null
                && plannedDestination.m_82557_(destination) < (combatPursuit
                        ? CombatPursuit.movementThresholdSquared(mob.m_20182_().m_82557_(destination))
                        : following ? 1.0 : 0.25)
                && level.m_46467_() - lastProgressAt < settings.blockedTimeoutTicks() / 2)
            return false;
        return true;
    }

    /** Changes the destination; route state is only reset when the target moves past the threshold. */
    public void retarget(Vec3 destination) {
        // Every call clears the arrival hold and terrain waypoint and records the request. A shift
        // below the threshold keeps the old resolved destination and all route state.
        UnitService.requireServer(mob);
        requireDestination(destination);
        if (closed)
            throw new IllegalStateException("Navigation lease is closed");
        heldAtArrival = false;
        terrainWaypoint = null;
        requestedDestination = destination;
        Vec3 resolved = resolveAltitude ? NavigationController.resolveTarget(mob, destination) : destination;
        double threshold = combatPursuit
                ? CombatPursuit.movementThresholdSquared(mob.m_20182_().m_82557_(resolved))
                : 0.25;
        if (this.destination.m_82557_(resolved) < threshold)
            return;
        HywGroundRoutes.resetFailedRoute(mob);
        // Checked before the destination changes, so it reflects arrival at the old point.
        boolean leftArrival = atDestination();
        this.destination = resolved;
        // A running search is kept only in pursuit or following mode, with a planned destination
        // that differs from the new one by at most 256.0. Otherwise it is closed.
        if (routeSearch != null && ((!combatPursuit && !following)
                || plannedDestination == null || plannedDestination.m_82557_(resolved) > 256.0)) {
            routeSearch.close();
            routeSearch = null;
        }
        // Outside pursuit the progress timer restarts at the current position, so the new order
        // gets a full blocked timeout.
        if (!combatPursuit) {
            progressPosition = mob.m_20182_();
            lastProgressAt = level.m_46467_();
            return;
        }
        long now = level.m_46467_();
        // In pursuit, the next repath is pulled earlier and never pushed later. It becomes
        // immediate when the mob had been at the old destination.
        nextRepathAt = leftArrival ? now : Math.min(nextRepathAt, now
                + CombatPursuit.interval(mob.m_20182_().m_82557_(resolved), mob.m_19879_()));
    }

    /** Switches the lease to combat pursuit and retargets it. */
    public void pursue(Vec3 target) {
        // The flag is set before retarget, so the pursuit threshold already governs this first
        // retarget.
        combatPursuit = true;
        retarget(target);
    }

    /** Switches the lease to following and retargets it. */
    public void follow(Vec3 target) {
        // The flag is set first, so retarget keeps a nearby pending search for this move.
        following = true;
        retarget(target);
    }

    public Status tick(long now, boolean allowRepath) {
        return tick(now, allowRepath, false);
    }

    /**
     * Runs in fixed order: validation, arrival, break-through steering, pursuit shortcut, search
     * completion, blocked check, replanning, flight steering and exact approach. Returns RUNNING
     * or the terminal status that closed the lease.
     */
    public Status tick(long now, boolean allowRepath, boolean continuousFollow) {
        UnitService.requireServer(mob);
        if (closed) return status;
        // Cleared each tick, so it only persists while break-through steering keeps setting it
        // below.
        terrainWaypoint = null;
        refreshFlightHeight();
        // A clock earlier than the start invalidates the lease rather than producing negative
        // durations.
        if (now < startedAt) return finish(Status.INVALIDATED);
        // Besides the liveness checks, the level's lookup by m_20148_ must return this same
        // instance, so a replaced entity invalidates the lease.
        if (!mob.m_6084_() || mob.m_213877_() || mob.m_9236_() != level
                || level.m_8791_(mob.m_20148_()) != mob || mob.m_21525_() || mob.m_20159_()
                || NavigationController.hasUncontrolledPassenger(mob)) return finish(Status.INVALIDATED);
        // Runs before any path work, so this tick acts on the mob's current navigation object.
        refreshNativeNavigation(now);
        BlockPos destinationBlock = BlockPos.m_274446_(destination);
        // A destination block that fails the build-height check, lies outside the world border or
        // is in an unloaded area ends the lease.
        if (level.m_151570_(destinationBlock) || !level.m_6857_().m_61937_(destinationBlock)
                || !level.m_46805_(destinationBlock)) {
            return finish(Status.INVALIDATED);
        }
        // A controlled mount whose clearance point at the destination is obstructed is blocked at
        // once, unless a break-through was commanded there.
        if (!BreakThroughService.commanded(mob, destination)
                && MountService.isControlledMount(mob)
                && !ManagedGroundNodeEvaluator.clearTravelOrTrees(mob,
                        ManagedGroundNodeEvaluator.mountedClearancePoint(
                                mob, destination))) {
            return finish(Status.BLOCKED);
        }
        // The arrival hold only exists in continuous-follow ticks.
        heldAtArrival = continuousFollow && atDestination();
        boolean fighting = (heldAtArrival || MountService.isArmyCarrier(mob))
                && mob.m_5448_() != null && mob.m_5448_().m_6084_();
        // While fighting, the goal claims no flags, so combat goals can move the mob. Any running
        // wrapper is stopped first, which clears goalRunning, before the flags change.
        EnumSet<Goal.Flag> flags = fighting ? EnumSet.noneOf(Goal.Flag.class) : EnumSet.of(Goal.Flag.MOVE);
        if (!goal.m_7684_().equals(flags)) {
            mob.f_21345_.m_148105_().stream().filter(wrapped -> wrapped.m_26015_() == goal)
                    .forEach(WrappedGoal::m_8041_);
            goal.m_7021_(flags);
        }
        if (atDestination()) {
            // Continuous following stays RUNNING at the destination. It stops its path and
            // refreshes the progress timers, so waiting there never counts as blocked.
            if (continuousFollow) {
                stopOwnedPath();
                progressPosition = mob.m_20182_();
                lastProgressAt = now;
                return Status.RUNNING;
            }
            return finish(Status.ARRIVED);
        }
        // While breaking terrain, the blocked timer is frozen and the route budget grows by one
        // tick per game tick.
        if (BreakThroughService.working(mob)) {
            lastProgressAt = now;
            if (terrainWaitTick != now) {
                routeDurationTicks += 1L;
                terrainWaitTick = now;
            }
        }
        // The budget is counted from the first path attempt, not from the start. Continuous
        // following never times out.
        if (!continuousFollow && firstPathAttemptAt >= 0
                && now - firstPathAttemptAt >= routeDurationTicks)
            return finish(Status.TIMED_OUT);
        // Progress means moving from the last progress point by the 0.25 threshold. Smaller jitter
        // does not reset the blocked timer.
        if (mob.m_20182_().m_82557_(progressPosition) >= 0.25) {
            progressPosition = mob.m_20182_();
            lastProgressAt = now;
        }
        // A formation pause is never treated as blocked.
        if (formationPaceWaiting)
            lastProgressAt = now;
        if (goalRunning) {
            // The destination is tried first. With tree breaking enabled, the current path node is
            // tried next.
            Vec3 breach = BreakThroughService.steeringPoint(mob, destination, combatPursuit);
            if (breach == null && BreakThroughService.treeEnabled(mob)
                    && ownedPath != null && !ownedPath.m_77392_())
                breach = BreakThroughService.steeringPoint(mob,
                        ManagedGroundNodeEvaluator.movementPoint(mob, ownedPath,
                                ownedPath.m_77399_()), combatPursuit);
            // Break-through steering replaces any search or path for this tick and returns early,
            // so the replanning below does not run.
            if (breach != null) {
                if (firstPathAttemptAt < 0)
                    firstPathAttemptAt = now;
                if (routeSearch != null) {
                    routeSearch.close();
                    routeSearch = null;
                }
                stopOwnedPath();
                terrainWaypoint = breach;
                wanted(breach, speed());
                if (BreakThroughService.working(mob))
                    lastProgressAt = now;
                if (now - lastProgressAt >= settings.blockedTimeoutTicks())
                    return finish(Status.BLOCKED);
                return status;
            }
        }
        // With a clear pursuit line, the mob walks straight at the destination and drops any
        // search or path.
        if (combatPursuit && goalRunning && pursuitProbe.clear(mob, destination, now)) {
            if (routeSearch != null) {
                routeSearch.close();
                routeSearch = null;
            }
            if (ownedPath != null)
                stopOwnedPath();
            if (firstPathAttemptAt < 0)
                firstPathAttemptAt = now;
            wanted(destination, speed());
            if (now - lastProgressAt >= settings.blockedTimeoutTicks())
                return finish(Status.BLOCKED);
            return status;
        }
        if (routeSearch != null) {
            routeSearch.tick(now);
            // A pending search keeps the blocked timer from advancing.
            lastProgressAt = Math.min(now, lastProgressAt + 1);
            // A finished search is cleared before its result is applied, so an invalid result
            // leaves the lease free to search again later.
            if (!routeSearch.pending()) {
                Path result = routeSearch.result();
                routeSearch = null;
                applyPath(result);
            }
        }
        // Only applies once a route was attempted, so a lease that has not yet got a path is never
        // blocked.
        if (firstPathAttemptAt >= 0 && now - lastProgressAt >= settings.blockedTimeoutTicks())
            return finish(Status.BLOCKED);
        // The first attempt starts both timers. Following repaths at least every 10 ticks. For
        // example, with a repath interval of 40 it repaths every 10 ticks.
        if (allowRepath && routeSearch == null && goalRunning && now >= nextRepathAt) {
            if (firstPathAttemptAt < 0) {
                firstPathAttemptAt = now;
                lastProgressAt = now;
            }
            nextRepathAt = now + (combatPursuit
                    ? CombatPursuit.interval(mob.m_20182_().m_82557_(destination), mob.m_19879_())
                    : following ? Math.min(10, settings.repathIntervalTicks())
                    : settings.repathIntervalTicks());
            replan();
        }
        // Probes a step of at most 2 blocks toward the waypoint. Vexes skip the collision probe.
        if (usesDirectFlight(mob) && goalRunning && firstPathAttemptAt >= 0) {
            Vec3 steering = flightWaypoint();
            Vec3 delta = steering.m_82546_(mob.m_20182_());
            Vec3 step = mob.m_20182_().m_82549_(delta.m_82541_().m_82490_(Math.min(2.0, delta.m_82553_())));
            if (mob instanceof Vex || level.m_45756_(mob, mob.m_20191_().m_82369_(
                    step.m_82546_(mob.m_20182_())).m_82406_(0.01))) {
                Vec3 remaining = destination.m_82546_(mob.m_20182_());
                // Bosses, and fine arrivals under 0.5, use direct velocity near the end. Near
                // means remaining < max(1, m_82309_ squared); for example, a value of 3.0 gives 9.
                if (mob instanceof WitherBoss || mob instanceof EnderDragon
                        || (remaining.m_82556_() < Math.max(1.0,
                        mob.m_20191_().m_82309_() * mob.m_20191_().m_82309_())
                        && settings.arrivalDistance() < 0.5)) {
                    // Bosses and fine arrivals close to the destination are driven by velocity directly.
                    wanted(mob.m_20182_(), 0.0);
                    Vec3 flightStep = steering.m_82546_(mob.m_20182_());
                    double maxSpeed = formationTravelSpeed(mob) * speed();
                    mob.m_20256_(flightStep.m_82541_()
                            .m_82490_(Math.min(maxSpeed, flightStep.m_82553_() * 0.35)));
                } else {
                    wanted(steering, speed());
                }
            }
        }
        // Runs last, so near the end it overrides any move target set earlier in this tick.
        if (goalRunning && canApproachExactDestination())
            wanted(destination, speed());
        return status;
    }

    /**
     * Defaults to true. It changes which node routeNodes starts from and is passed to each new HYW
     * ground search.
     */
    private boolean groupPathfinding = true;
    public void setGroupPathfinding(boolean enabled) { groupPathfinding = enabled; }

    private void replan() {
        // A commanded break-through owns steering, so no route is planned.
        if (BreakThroughService.commanded(mob, destination))
            return;
        plannedDestination = destination;
        boolean hywRoutes = GroupPathingManager.isEnabled()
                && NativeTemplateSettings.behavior(mob).hywPathfinding();
        // For example, a destination 300 blocks away gives ceil(300) + 24 = 324, which is capped
        // at 256.
        int range = hywRoutes
                ? Math.min(256, Math.max(SEARCH_RANGE,
                (int) Math.ceil(mob.m_20182_().m_82554_(destination)) + 24))
                : SEARCH_RANGE;
        searchOrigin = mob.m_20182_();
        // HYW ground searches run asynchronously. tick polls routeSearch and applies the result
        // when it is no longer pending.
        if (hywRoutes && navigation instanceof GroundPathNavigation
                && !usesDirectFlight(mob) && !WaterDepth.active(mob)) {
            routeSearch = HywGroundRoutes.begin(mob, destination, range, groupPathfinding);
            return;
        }
        if (usesDirectFlight(mob)) {
            // A flying route is used only if it has more than one node. Otherwise a clear straight
            // segment drops the path. If neither holds, the previous path is kept.
            Path replacement = hywRoutes && !(mob instanceof Vex)
                    ? FlyingCommandRoutes.find(mob, destination, range) : null;
            if (replacement != null && replacement.m_77398_() > 1)
                ownedPath = replacement;
            else if (FlyingCommandRoutes.clearSegment(mob, mob.m_20182_(), flightDestination()))
                ownedPath = null;
            return;
        }
        // The native path and climbing target are cleared before the query, so the old route
        // cannot keep steering. Water-depth mobs stop here without a path.
        issueNavigation(navigation::m_26573_);
        clearClimbingFallback();
        ownedPath = null;
        terrainWaypoint = null;
        if (WaterDepth.active(mob)) return;
        Path path = queryNavigation(() -> navigation.m_148218_(
                BlockPos.m_274446_(destination), 0, range));
        applyPath(path);
    }

    /**
     * A path is rejected if it is empty, if any node is unloaded or outside the border, or if a
     * controlled mount's clearance at any node is blocked.
     */
    private void applyPath(Path path) {
        if (path == null || path.m_77398_() == 0)
            return;
        for (int index = 0; index < path.m_77398_(); index++) {
            BlockPos node = path.m_77375_(index).m_77288_();
            if (!level.m_46805_(node) || !level.m_6857_().m_61937_(node))
                return;
            if (MountService.isControlledMount(mob)
                    && !ManagedGroundNodeEvaluator.clearTravelOrTrees(mob,
                            ManagedGroundNodeEvaluator.mountedClearancePoint(mob, path, index)))
                return;
        }
        // An incomplete path, or a pursuit or follow target that moved more than 1.0 since
        // planning, is accepted only if its last node is closer to the destination by the 0.25
        // margin.
        if (!path.m_77403_()
                || ((combatPursuit || following) && plannedDestination != null
                        && plannedDestination.m_82557_(destination) > 1.0)) {
            Node end = path.m_77395_();
            if (end == null
                    || path.m_77382_(mob, path.m_77398_() - 1).m_82557_(destination)
                    >= mob.m_20182_().m_82557_(destination) - 0.25)
                return;
        }
        // The budget is based on the remaining length: the summed segment length, times 3, divided
        // by the nominal speed, plus the blocked timeout and the time already spent. For example,
        // length 30 at speed 0.25 gives 360; with 200 blocked and 40 elapsed that is 600. The
        // budget is capped at 72000 and never shrinks.
        double length = 0.0;
        Vec3 previous = mob.m_20182_();
        for (int i = Math.max(0, path.m_77399_());
                i < path.m_77398_(); i++) {
            Vec3 node = path.m_77382_(mob, i);
            length += previous.m_82554_(node);
            previous = node;
        }
        double nominalSpeed = Math.max(0.0001, formationTravelSpeed(mob) * speed());
        long elapsed = firstPathAttemptAt < 0 ? 0L
                : Math.max(0L, level.m_46467_() - firstPathAttemptAt);
        routeDurationTicks = Math.max(routeDurationTicks, Math.min(72_000L, elapsed
                + (long) Math.ceil(length * 3.0 / nominalSpeed) + settings.blockedTimeoutTicks()));
        // The path is aligned to the nearest reachable node before starting. ownedPath is recorded
        // only if the navigation accepts the path.
        issueNavigation(() -> {
            alignPath(mob, path);
            ((PathNavigationTargetAccess) navigation).hyrm$setTargetPos(path.m_77406_());
            if (navigation.m_26536_(path, speed())) {
                ownedPath = navigation.m_26570_();
                navigation.m_26517_(speed());
            }
        });
    }

    /**
     * Walks forward through the flight path. A node within tolerance is skipped when the segment
     * to the next one is clear. An unreachable node falls back to the next clear node, or to
     * holding position.
     */
    private Vec3 flightWaypoint() {
        if (ownedPath == null || ownedPath.m_77392_()) {
            Vec3 safe = (mob instanceof Vex) ? flightDestination() : safeFlightPoint(flightDestination());
            return safe == null ? mob.m_20182_() : safe;
        }
        // The tolerance is a quarter of the width, clamped to [0.5, 1.5]. For example, a width of
        // 4 gives 1.0.
        double tolerance = Math.max(0.5, Math.min(1.5, mob.m_20205_() * 0.25));
        while (!ownedPath.m_77392_()) {
            Vec3 point = Vec3.m_82539_(ownedPath.m_77400_());
            if (mob.m_20182_().m_82557_(point) > tolerance * tolerance) {
                Vec3 safe = (mob instanceof Vex) ? point : safeFlightPoint(point);
                if (safe != null)
                    return safe;
                int next = ownedPath.m_77399_() + 1;
                if (next < ownedPath.m_77398_()) {
                    Vec3 following = Vec3.m_82539_(ownedPath.m_77396_(next));
                    if (FlyingCommandRoutes.clearSegment(mob, mob.m_20182_(), following)) {
                        ownedPath.m_77374_();
                        continue;
                    }
                }
                return mob.m_20182_();
            }
            int next = ownedPath.m_77399_() + 1;
            Vec3 following = next < ownedPath.m_77398_()
                    ? Vec3.m_82539_(ownedPath.m_77396_(next))
                    : flightDestination();
            if (!(mob instanceof Vex)
                    && !FlyingCommandRoutes.clearSegment(mob, mob.m_20182_(), following)) {
                Vec3 safe = safeFlightPoint(point);
                return safe == null ? mob.m_20182_() : safe;
            }
            ownedPath.m_77374_();
        }
        Vec3 safe = (mob instanceof Vex) ? flightDestination()
                : safeFlightPoint(flightDestination());
        return safe == null ? mob.m_20182_() : safe;
    }

    /**
     * The probe is reused for up to 5 ticks, while the point is unchanged and the mob stays within
     * the 1.0 threshold of the probe origin. The cached result may be null.
     */
    private Vec3 safeFlightPoint(Vec3 point) {
        long now = level.m_46467_();
        if (!point.equals(flightProbePoint) || flightProbeOrigin == null
                || now >= flightProbeUntil
                || flightProbeOrigin.m_82557_(mob.m_20182_()) > 1.0) {
            flightProbePoint = point;
            flightProbeOrigin = mob.m_20182_();
            flightProbeUntil = now + 5L;
            flightProbeResult = FlyingCommandRoutes.reachableWaypoint(mob, point);
        }
        return flightProbeResult;
    }

    private Vec3 flightDestination() {
        return resolveAltitude ? NavigationController.steeringTarget(mob, destination) : destination;
    }

    /**
     * Stores the terminal status before closing, so status() reports it afterwards.
     */
    private Status finish(Status result) {
        status = result;
        close();
        return status;
    }

    /**
     * Only for ground routes that end at the destination. The destination must be within 0.6
     * vertically and within an offset of at least 2 blocks horizontally. A width of 0.6 gives
     * ceil(1.6) = 2.
     */
    private boolean canApproachExactDestination() {
        if (usesDirectFlight(mob) || WaterDepth.active(mob)
                || ownedPath == null || !ownedPath.m_77403_())
            return false;
        Vec3 delta = destination.m_82546_(mob.m_20182_());
        double endpointOffset = Math.max(2.0, Math.ceil(mob.m_20205_() + 1.0f));
        if (Math.abs(delta.f_82480_) > 0.6 || delta.m_165925_() > endpointOffset * endpointOffset)
            return false;
        // Only once m_26571_ holds or the path is on its last node, so the path is not cut short
        // midway.
        if (!navigation.m_26571_() && ownedPath.m_77399_() < ownedPath.m_77398_() - 1)
            return false;
        // Requires the box to be collision-free after a horizontal step of at most 0.4 toward the
        // destination.
        Vec3 step = new Vec3(delta.f_82479_, 0.0, delta.f_82481_).m_82541_()
                .m_82490_(Math.min(0.4, Math.sqrt(delta.m_165925_())));
        return !level.m_186434_(mob, mob.m_20191_().m_82369_(step).m_82406_(0.001)).iterator().hasNext();
    }

    /** Clears the target position remembered by a wall climber's navigation. */
    private void clearClimbingFallback() {
        if (navigation instanceof WallClimberNavigation) {
            ((WallClimberNavigationAccess) navigation).hyrm$setPathToPosition(null);
        }
    }

    /**
     * Runs when the mob replaced its navigation object. Searches, paths and planning tied to the
     * old object are discarded, and a repath happens immediately.
     */
    private void refreshNativeNavigation(long now) {
        PathNavigation current = mob.m_21573_();
        if (current == navigation) return;
        if (routeSearch != null) {
            routeSearch.close();
            routeSearch = null;
        }
        if (ownedPath != null && navigation.m_26570_() == ownedPath) {
            issueNavigation(navigation::m_26573_);
            clearClimbingFallback();
        }
        ownedPath = null;
        terrainWaypoint = null;
        plannedDestination = null;
        searchOrigin = null;
        navigation = current;
        HywGroundRoutes.resetFailedRoute(mob);
        nextRepathAt = now;
        issueNavigation(navigation::m_26573_);
    }

    private void stopOwnedPath() {
        // Flyers and swimmers also lose three quarters of their velocity, so they do not coast
        // past the stop.
        if (usesDirectFlight(mob) || WaterDepth.active(mob)) {
            clearMovementIntent();
            mob.m_20256_(mob.m_20184_().m_82490_(0.25));
        }
        // Only stops the navigation when it is still the mob's current one and still follows the
        // owned path, so paths from other code are left alone.
        if (mob.m_21573_() == navigation && ownedPath != null && navigation.m_26570_() == ownedPath) {
            issueNavigation(navigation::m_26573_);
            clearClimbingFallback();
            clearMovementIntent();
        }
        ownedPath = null;
    }

    /**
     * Issued through issueNavigation, so carrier checks accept it as the lease's own request.
     */
    private void wanted(Vec3 point, double speed) {
        issueNavigation(() -> {
            // Custom-steered mobs also get the navigation target set while flying or when none is set.
            if (CustomCommandSteering.supports(mob)
                    && (usesDirectFlight(mob) || navigation.m_26567_() == null))
                ((PathNavigationTargetAccess) navigation).hyrm$setTargetPos(
                        BlockPos.m_274446_(point));
            mob.m_21566_().m_6849_(point.f_82479_, point.f_82480_, point.f_82481_, speed);
        });
    }

    private void clearMovementIntent() {
        ((MoveControlStateAccess) mob.m_21566_()).hyrm$setOperation(MoveControl.Operation.WAIT);
        mob.m_7910_(0.0f);
        mob.m_21564_(0.0f);
        mob.m_21570_(0.0f);
        mob.m_21567_(0.0f);
    }

    private void issueNavigation(Runnable action) {
        queryNavigation(() -> {
            action.run();
            return null;
        });
    }

    /**
     * The previous marker is restored rather than cleared, so nested calls for another mob keep
     * their marker. It is removed only when none existed before.
     */
    private <T> T queryNavigation(Supplier<T> action) {
        Mob previous = ISSUING_NAVIGATION.get();
        ISSUING_NAVIGATION.set(mob);
        try {
            return action.get();
        } finally {
            if (previous == null)
                ISSUING_NAVIGATION.remove();
            else
                ISSUING_NAVIGATION.set(previous);
        }
    }

    /**
     * Closing twice has no further effect. The map entry is removed only if it still points to
     * this handle, so a newer lease for the same mob survives.
     */
    @Override
    public void close() {
        UnitService.requireServer(mob);
        if (closed) return;
        closed = true;
        terrainWaypoint = null;
        BreakThroughService.cancel(mob);
        if (routeSearch != null) {
            routeSearch.close();
            routeSearch = null;
        }
        var reference = CONTROLLED.get(mob);
        if (reference != null && reference.get() == this) CONTROLLED.remove(mob);
        NativeMovementAnimation.release(mob);
        mob.f_21345_.m_25363_(goal);
        stopOwnedPath();
        goalRunning = false;
    }
}

/**
 * The path must be incomplete, have more than one node and be at least halfway through, and the
 * mob must have moved 25.0 from the search origin. For example, 9 nodes need index >= ceil(8 *
 * 0.5) = 4.
 */
static boolean needsContinuation(Mob mob, Path path, Vec3 origin) {
    return path != null && !path.m_77403_() && path.m_77398_() > 1
            && path.m_77399_() >= Math.max(1,
                    (int) Math.ceil((path.m_77398_() - 1) * 0.5))
            && origin != null && mob.m_20182_().m_82557_(origin) >= 25.0;
}

/**
 * Advances to the nearest later node under the 12.25 threshold that is within 0.6 vertically and
 * collision-free to move into. If none qualifies, the current index stays.
 */
static void alignPath(Mob mob, Path path) {
    int closest = path.m_77399_();
    double best = 12.25;
    for (int i = closest; i < path.m_77398_(); i++) {
        Vec3 point = ManagedGroundNodeEvaluator.movementPoint(mob, path, i);
        Vec3 delta = point.m_82546_(mob.m_20182_());
        double distance = delta.m_82556_();
        if (distance >= best || Math.abs(delta.f_82480_) > 0.6
                || mob.m_9236_().m_186434_(mob, mob.m_20191_()
                .m_82369_(delta).m_82406_(0.001)).iterator().hasNext())
            continue;
        best = distance;
        closest = i;
    }
    path.m_77393_(closest);
}

/**
 * Goal installed by begin and removed by close. It claims MOVE until tick clears its flags for
 * combat, and it drives only look direction and goalRunning.
 */
private static final class CommandGoal extends Goal {
    private final Handle handle;

    private CommandGoal(Handle handle) {
        this.handle = handle;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    /**
     * Stays usable and running exactly as long as the lease is open.
     */
    @Override public boolean m_8036_() { return !handle.closed; }
    @Override public boolean m_8045_() { return !handle.closed; }
    @Override public boolean m_6767_() { return false; }
    @Override public boolean m_183429_() { return true; }

    /**
     * The native path is cleared on start, so the first replan begins from a clean navigation.
     */
    @Override
    public void m_8056_() {
        handle.goalRunning = true;
        handle.issueNavigation(handle.navigation::m_26573_);
        handle.clearClimbingFallback();
        handle.ownedPath = null;
    }

    @Override
    public void m_8041_() {
        handle.goalRunning = false;
    }

    /**
     * Yields looking to a live target. At arrival it applies the facing yaw and looks 4 blocks
     * ahead: a yaw of 90 gives x - 4 with an unchanged z.
     */
    @Override
    public void m_8037_() {
        if (handle.mob.m_5448_() != null && handle.mob.m_5448_().m_6084_())
            return;
        if (handle.facingYaw != null && handle.atDestination()) {
            float yaw = CarrierFacing.modelYaw(handle.mob, handle.facingYaw);
            handle.mob.m_146922_(yaw);
            handle.mob.m_5616_(yaw);
            handle.mob.m_5618_(yaw);
            double radians = Math.toRadians(handle.facingYaw);
            handle.mob.m_21563_().m_24946_(handle.mob.m_20185_() - Math.sin(radians) * 4.0,
                    handle.mob.m_20188_(), handle.mob.m_20189_() + Math.cos(radians) * 4.0);
            return;
        }
        if (handle.atDestination()) return;
        Vec3 target = commandedPathTarget(handle.mob);
        // Falls back to the move control's wanted position when no commanded target exists.
        if (target == null && handle.mob.m_21566_().m_24995_()) {
            var control = handle.mob.m_21566_();
            target = new Vec3(control.m_25000_(), control.m_25001_(), control.m_25002_());
        }
        // Skips looking when the target is almost directly above or below, where the horizontal
        // direction is undefined.
        if (target == null || target.m_82546_(handle.mob.m_20182_()).m_165925_() < 1.0E-4)
            return;
        handle.mob.m_21563_().m_24946_(target.f_82479_, handle.mob.m_20188_(), target.f_82481_);
    }
}
}
