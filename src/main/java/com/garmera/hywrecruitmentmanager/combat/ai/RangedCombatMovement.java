/*
 * Each tick, decides how a managed ranged mob moves against its target: it backs away when the
 * target is too close, strafes sideways while in firing range, or hops onto a low ledge that
 * blocks either move. Per-mob State holds the mode, target, destination and tick timers in weak
 * maps, so entries do not keep a removed mob reachable. tick() drives the state, and the other
 * public methods let outside movement code steer by it, ask whether it owns the mob, or report
 * native strafe input. A thread-local marks writes this class makes to the move control, so the
 * entry points that check it ignore those writes. ownsMovement only holds while tick refreshed the
 * state within the last tick, so callers must keep calling tick to keep control.
 */
package com.garmera.hywrecruitmentmanager.combat.ai;

import com.garmera.hywrecruitmentmanager.abilities.AbilityRuntime;
import com.garmera.hywrecruitmentmanager.abilities.NormalAttackPolicy;
import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MageCasting;
import com.garmera.hywrecruitmentmanager.mixin.ManagedJumpAccess;
import com.garmera.hywrecruitmentmanager.mixin.MoveControlStateAccess;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.navigation.CombatPursuit;
import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedGroundNodeEvaluator;
import com.garmera.hywrecruitmentmanager.movement.navigation.NaturalCombatRoutes;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/** Shared movement authority for managed ranged units. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class RangedCombatMovement {
    /**
     * NONE means this class drives nothing. RETREAT backs away, STRAFE circles sideways and STEP
     * is a short jump onto a ledge.
     */
    private enum Mode { NONE, RETREAT, STRAFE, STEP }
    private static final Map<Mob, State> STATES = new WeakHashMap<>();
    /**
     * Tick at which nativeStrafe last saw the mob's own strafe input. nativeStrafeInput treats it
     * as fresh for 1 tick and nativeStrafing for 4 ticks.
     */
    private static final Map<Mob, Long> NATIVE_STRAFE = new WeakHashMap<>();
    /**
     * Mob whose move control this thread is writing inside a writing scope. Nested scopes restore
     * the previous mob on exit.
     */
    private static final ThreadLocal<Mob> WRITING = new ThreadLocal<>();
    private RangedCombatMovement() {}

    /**
     * Mutable per-mob state, touched only through the static methods below.
     */
    private static final class State {
        UUID target;
        Mode mode = Mode.NONE;
        /**
         * retreating is the live hysteresis flag. hasRetreated stays set for the current target
         * once any retreat has begun, and holdsAfterRetreat reads it.
         */
        boolean retreating;
        boolean hasRetreated;
        /**
         * Sign of the strafe tangent, and the side tried first when a retreat must turn.
         */
        boolean clockwise;
        long updatedAt = Long.MIN_VALUE;
        /**
         * Tick deadlines: the next possible strafe flip, the next local retreat replan, the end of
         * a ledge step, and the jump cooldown.
         */
        long nextTurnAt;
        long nextStepAt;
        long stepUntil;
        long nextJumpAt;
        Vec3 destination;
        double stepSpeed = 1.0D;
        /**
         * True when this class wrote sideways or forward input itself, so releaseInput knows it
         * must zero that input.
         */
        boolean ownedStrafe;
        final CombatPursuit.LocalProbe groundProbe = new CombatPursuit.LocalProbe();
    }

    /**
     * Overload for callers that have no approach behaviour to cancel.
     */
    public static boolean tick(Mob mob, LivingEntity target, boolean holdPosition, boolean canFire) {
        return tick(mob, target, holdPosition, canFire, () -> { });
    }

    /**
     * Returns true when this class drove movement this tick. releaseApproach runs just before any
     * movement write, so the caller can drop its own approach. The order is: eligibility, reset on
     * a new target, continue a running step, retreat hysteresis, then strafe.
     */
    public static boolean tick(Mob mob, LivingEntity target, boolean holdPosition, boolean canFire,
                               Runnable releaseApproach) {
        EntityBehavior behavior = NativeTemplateSettings.behavior(mob);
        boolean retreat = behavior.extensions().rangedRetreat();
        boolean strafe = behavior.canStrafe();
        if ((!retreat && !strafe) || !eligible(mob, target, holdPosition)) {
            clear(mob);
            return false;
        }
        long now = mob.m_9236_().m_46467_();
        State state = STATES.computeIfAbsent(mob, ignored -> new State());
        // A new target resets the retreat flags and destination, picks a random strafe side, and
        // delays the first possible flip by 20 ticks.
        if (!target.m_20148_().equals(state.target)) {
            releaseInput(mob, state);
            state.target = target.m_20148_();
            state.retreating = false;
            state.hasRetreated = false;
            state.destination = null;
            state.nextStepAt = 0L;
            state.nextTurnAt = now + 20L;
            state.clockwise = mob.m_217043_().m_188499_();
        }
        state.updatedAt = now;
        // A step keeps going until stepUntil passes, while the mob is airborne, or until it lands
        // within 0.4 blocks of the landing point (0.16 is that distance squared).
        if (state.mode == Mode.STEP && state.destination != null && now < state.stepUntil
                && (!mob.m_20096_() || mob.m_20182_().m_82557_(state.destination) > 0.160D)) {
            releaseApproach.run();
            writeStep(mob, state, state.stepSpeed);
            return true;
        }
        // The step has ended, so its input is released before a new mode is chosen.
        if (state.mode == Mode.STEP) {
            releaseInput(mob, state);
        }

        // Default thresholds scale with range. For range 12, minimum = min(6, max(1.5, 4.2)) = 4.2
        // and stop = min(10.8, 6.2) = 6.2. For range 30, minimum caps at 6 and stop is 8.
        double range = firingRange(mob);
        double minimum = Math.min(6.0D, Math.max(1.5D, range * 0.35D));
        double stop = Math.min(range * 0.90D, minimum + 2.0D);
        // Units of that type supply both distances, and stop is kept no lower than minimum.
        if (mob instanceof BaseCombatEntity hyw) {
            minimum = Math.max(0.0D, hyw.getAutoCombatMinDistance());
            stop = Math.max(minimum, hyw.getAutoCombatRetreatStopDistance());
        }
        // An explicit start distance of at least 1 overrides both values, and stop always lies 2
        // blocks further out.
        if (behavior.extensions().retreatStartDistance() >= 1.0D) {
            minimum = behavior.extensions().retreatStartDistance();
            stop = minimum + 2.0D;
        }
        // Squared distance, so every comparison below uses squared thresholds.
        double distance = mob.m_20280_(target);
        // Hysteresis: a retreat starts inside minimum and continues until the target is at least
        // stop away. With 4.2 and 6.2, a target at 5 blocks keeps a running retreat going but does
        // not start one.
        if (!retreat || distance >= stop * stop) {
            state.retreating = false;
        }
        if (retreat && distance < minimum * minimum) {
            state.retreating = true;
            state.hasRetreated = true;
        }
        if (state.retreating) {
            releaseApproach.run();
            return retreat(mob, target, state, now);
        }
        // Strafing needs permission to fire, strafe enabled, no native strafing, dry ground
        // navigation, no direct flight, footing, and the target within range. Otherwise any held
        // input is released.
        if (!canFire || !strafe || nativeStrafing(mob, now)
                || !(mob.m_21573_() instanceof GroundPathNavigation)
                || NavigationController.usesDirectFlight(mob) || mob.m_20072_() || !mob.m_20096_()
                || distance > range * range) {
            releaseInput(mob, state);
            return false;
        }
        // Every 20 ticks there is a 30% chance to reverse the strafe direction.
        if (now >= state.nextTurnAt) {
            if (mob.m_217043_().m_188501_() < 0.30F) state.clockwise = !state.clockwise;
            state.nextTurnAt = now + 20L;
        }
        // Rotates the horizontal away vector by 90 degrees. Away (1,0,0) gives tangent (0,0,1)
        // when clockwise and (0,0,-1) otherwise.
        Vec3 away = horizontalAway(mob, target);
        Vec3 tangent = new Vec3(-away.f_82481_, 0.0D, away.f_82479_)
                .m_82490_(state.clockwise ? 1.0D : -1.0D);
        Vec3 destination = mob.m_20182_().m_82549_(tangent.m_82490_(0.75D));
        // A blocked side first tries a ledge hop. If there is none, it tries the opposite side,
        // and if that is blocked too it gives up for this tick.
        if (!state.groundProbe.clear(mob, destination, now)) {
            Vec3 landing = obstacleLanding(mob, destination);
            if (landing != null) {
                releaseApproach.run();
                return beginStep(mob, target, state, landing, now);
            }
            state.clockwise = !state.clockwise;
            // The tangent still carries the old sign, so scaling by -0.75 probes the opposite
            // side, matching the flipped flag.
            destination = mob.m_20182_().m_82549_(tangent.m_82490_(-0.75D));
            if (!state.groundProbe.clear(mob, destination, now)) {
                landing = obstacleLanding(mob, destination);
                if (landing != null) {
                    releaseApproach.run();
                    return beginStep(mob, target, state, landing, now);
                }
                releaseInput(mob, state);
                return false;
            }
        }
        releaseApproach.run();
        start(mob, state, Mode.STRAFE);
        state.ownedStrafe = true;
        double dx = target.m_20185_() - mob.m_20185_();
        double dz = target.m_20189_() - mob.m_20189_();
        // Faces the target by turning atan2(dz, dx) into degrees and subtracting 90, and copies
        // that heading to the body.
        mob.m_146922_((float) (Mth.m_14136_(dz, dx) * 180.0D / Math.PI) - 90.0F);
        mob.m_5618_(mob.m_146908_());
        // Pure sideways input at half strength, inside the write scope so nativeStrafe does not
        // log it as native input.
        writing(mob, () -> mob.m_21566_().m_24988_(0.0F, state.clockwise ? 0.5F : -0.5F));
        return true;
    }

    /**
     * Runs only while this class owns the mob in STEP mode. It turns the horizontal offset to the
     * landing point into local forward and sideways input, and stops once within 0.1 blocks (0.01
     * squared).
     */
    public static void steerObstacleStep(Mob mob) {
        State state = STATES.get(mob);
        if (state == null || state.mode != Mode.STEP || state.destination == null
                || !ownsMovement(mob)) return;
        Vec3 delta = state.destination.m_82546_(mob.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (delta.m_165925_() < 0.010D) {
            mob.m_21570_(0.0F);
            mob.m_21564_(0.0F);
            return;
        }
        Vec3 direction = delta.m_82541_();
        LivingEntity target = CombatService.currentTarget(mob);
        // The mob faces the target unless it is retreating with target facing turned off in the
        // settings.
        boolean facesVictim = !state.retreating
                || NativeTemplateSettings
                .behavior(mob)
                .extensions()
                .faceTargetWhileRetreating();
        Vec3 facing = facesVictim ? target.m_20182_().m_82546_(mob.m_20182_()) : direction;
        // atan2(-x, z) gives the heading, so a facing of (0,0,1) yields yaw 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-facing.f_82479_, facing.f_82481_));
        mob.m_146922_(yaw);
        mob.m_5618_(yaw);
        if (facesVictim) {
            mob.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
        }
        double radians = Math.toRadians(yaw);
        // Rotates the world direction into the body frame. At yaw 0, direction (0,0,1) gives
        // forward 1 and sideways 0, and direction (1,0,0) gives forward 0 and sideways 1.
        double forward = direction.f_82481_ * Math.cos(radians) - direction.f_82479_ * Math.sin(radians);
        double sideways = direction.f_82479_ * Math.cos(radians) + direction.f_82481_ * Math.sin(radians);
        // Speed is the movement-speed attribute times the step speed, and the input is scaled by
        // 0.5.
        mob.m_7910_((float) (mob.m_21133_(Attributes.f_22279_) * state.stepSpeed));
        mob.m_21570_((float) (sideways * 0.500D));
        mob.m_21564_((float) (forward * 0.500D));
    }

    /** Steers a retreating mob toward its next waypoint while facing either the
     * target or the route, stopping when the next stretch is unsafe. */
    public static void faceRetreatTarget(Mob mob) {
        State state = STATES.get(mob);
        if (state == null || state.mode != Mode.RETREAT || !ownsMovement(mob)) return;
        LivingEntity target = CombatService.currentTarget(mob);
        if (target == null || state.destination == null) return;
        boolean facing = NativeTemplateSettings
                .behavior(mob)
                .extensions()
                .faceTargetWhileRetreating();
        // Follows the next RetreatNavigation waypoint when that route is supported, otherwise the
        // locally planned destination.
        Vec3 waypoint = RetreatNavigation.supported(mob)
                ? RetreatNavigation.nextPoint(mob) : state.destination;
        if (waypoint == null) {
            mob.m_21570_(0.0F);
            mob.m_21564_(0.0F);
            return;
        }
        Vec3 direction = waypoint.m_82546_(mob.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        // At the waypoint: clear the input and the horizontal velocity, and keep the vertical
        // velocity.
        if (direction.m_165925_() < 0.0001D) {
            mob.m_21570_(0.0F);
            mob.m_21564_(0.0F);
            mob.m_20256_(mob.m_20184_().m_82542_(0.0D, 1.0D, 0.0D));
            return;
        }
        direction = direction.m_82541_();
        // For a level or lower waypoint, probes one stride ahead, of length max(0.25, speed times
        // the retreat multiplier), for example 0.3 times 1.2 gives 0.36. If that stretch is
        // unsafe, the route is dropped and the mob is pinned in place.
        if (mob.m_20096_()
                && waypoint.f_82480_ <= mob.m_20186_() + 0.125D
                && !safeRetreat(mob, state, mob.m_20182_().m_82549_(direction.m_82490_(Math.max(
                0.25D, mob.m_21133_(Attributes.f_22279_) * NativeTemplateSettings
                .behavior(mob).extensions().retreatSpeedMultiplier()))), mob.m_9236_().m_46467_())) {
            RetreatNavigation.invalidate(mob);
            state.destination = mob.m_20182_();
            mob.m_21570_(0.0F);
            mob.m_21564_(0.0F);
            mob.m_20256_(mob.m_20184_().m_82542_(0.0D, 1.0D, 0.0D));
            return;
        }
        Vec3 toward = facing ? target.m_20182_().m_82546_(mob.m_20182_()) : direction;
        if (toward.m_165925_() < 0.0001D) return;

        // Projects the current local input into world space under the old yaw, so the else branch
        // can re-express it under the new yaw without changing its world direction.
        double oldYaw = Math.toRadians(mob.m_146908_());
        double nativeX = mob.f_20900_ * Math.cos(oldYaw) - mob.f_20902_ * Math.sin(oldYaw);
        double nativeZ = mob.f_20902_ * Math.cos(oldYaw) + mob.f_20900_ * Math.sin(oldYaw);

        float yaw = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
        mob.m_146922_(yaw);
        mob.m_5618_(yaw);
        mob.m_5616_(yaw);
        if (facing) {
            mob.m_21563_().m_24946_(
                    target.m_20185_(), target.m_20188_(), target.m_20189_());
        } else {
            mob.m_21563_().m_24946_(
                    waypoint.f_82479_,
                    waypoint.f_82480_ + mob.m_20192_(),
                    waypoint.f_82481_);
        }
        // On dry ground, writes its own input at the attribute speed times the retreat multiplier.
        // Any other navigation keeps the native input, only re-rotated.
        if (mob.m_21573_() instanceof GroundPathNavigation
                && !mob.m_20072_() && !NavigationController.usesDirectFlight(mob)) {
            float speed = (float) (mob.m_21133_(Attributes.f_22279_)
                    * NativeTemplateSettings
                    .behavior(mob)
                    .extensions()
                    .retreatSpeedMultiplier());
            mob.m_7910_(speed);
            double radians = Math.toRadians(yaw);
            mob.m_21570_((float) (speed * (direction.f_82479_ * Math.cos(radians)
                    + direction.f_82481_ * Math.sin(radians))));
            mob.m_21564_((float) (speed * (direction.f_82481_ * Math.cos(radians)
                    - direction.f_82479_ * Math.sin(radians))));
            // Marks the input as written here, so releaseInput zeroes it.
            state.ownedStrafe = true;
        } else {
            double radians = Math.toRadians(yaw);
            mob.m_21570_((float) (nativeX * Math.cos(radians) + nativeZ * Math.sin(radians)));
            mob.m_21564_((float) (nativeZ * Math.cos(radians) - nativeX * Math.sin(radians)));
        }
    }

    /**
     * With RetreatNavigation support, that route sets the destination. Otherwise the mob retreats
     * in local steps of up to 2 blocks, replanned every 5 ticks.
     */
    private static boolean retreat(Mob mob, LivingEntity target, State state, long now) {
        start(mob, state, Mode.RETREAT);
        if (RetreatNavigation.supported(mob)) {
            RetreatNavigation.tick(mob, target, state.clockwise, now);
            Vec3 destination = RetreatNavigation.destination(mob);
            state.destination = destination == null ? mob.m_20182_() : destination;
            return true;
        }
        // Replans when there is no destination, the timer has expired, or the mob is within 0.4
        // blocks of the destination without sitting exactly on it. Because && binds tighter than
        // ||, the last two comparisons form one case.
        if (state.destination == null || now >= state.nextStepAt
                || state.destination.m_82557_(mob.m_20182_()) > 0.0001D
                && state.destination.m_82557_(mob.m_20182_()) < 0.160D) {
            Vec3 direction = horizontalAway(mob, target);
            Vec3 destination = mob.m_20182_().m_82549_(direction.m_82490_(2.0D));
            // If the straight 2-block path is unsafe, first tries a supported ledge hop 0.85
            // blocks back. Then it tries 0.75-block moves at 0, then 45 and 90 degrees each way,
            // preferred side first, for example 0, 45, -45, 90, -90 when clockwise.
            if (!safeRetreat(mob, state, destination, now)) {
                Vec3 landing = obstacleLanding(mob, mob.m_20182_().m_82549_(direction.m_82490_(0.85D)));
                if (landing != null && supportedFeet(mob, landing)
                        && beginStep(mob, target, state, landing, now)) return true;
                destination = null;
                double side = state.clockwise ? 1.0D : -1.0D;
                for (double angle : new double[] {0.0D, 45.0D * side, -45.0D * side,
                        90.0D * side, -90.0D * side}) {
                    double radians = Math.toRadians(angle);
                    double x = direction.f_82479_ * Math.cos(radians)
                            - direction.f_82481_ * Math.sin(radians);
                    double z = direction.f_82479_ * Math.sin(radians)
                            + direction.f_82481_ * Math.cos(radians);
                    Vec3 candidate = mob.m_20182_().m_82520_(x * 0.75D, 0.0D, z * 0.75D);
                    if (safeRetreat(mob, state, candidate, now)) {
                        destination = candidate;
                        break;
                    }
                }
                // No safe direction was found, so the mob holds its position.
                if (destination == null) destination = mob.m_20182_();
            }
            state.destination = destination;
            state.nextStepAt = now + 5L;
        }
        start(mob, state, Mode.RETREAT);
        state.ownedStrafe = false;
        Vec3 destination = state.destination;
        // Move-to toward the destination, with the retreat multiplier as the speed modifier,
        // inside the write scope.
        writing(mob, () -> mob.m_21566_().m_6849_(destination.f_82479_, destination.f_82480_,
                destination.f_82481_,
                NativeTemplateSettings
                        .behavior(mob)
                        .extensions()
                        .retreatSpeedMultiplier()));
        return true;
    }

    /**
     * Flight and water movement defer to safeStep. Ground retreats must start on the ground and
     * rise or drop no more than 0.125 blocks, with samples every 0.25 blocks, so 2 blocks gives 8
     * samples and 0.1 gives 1.
     */
    private static boolean safeRetreat(Mob mob, State state, Vec3 destination, long now) {
        if (!(mob.m_21573_() instanceof GroundPathNavigation)
                || NavigationController.usesDirectFlight(mob) || mob.m_20072_()) {
            return safeStep(mob, state, destination, now);
        }
        // Sample the body's clearance along the level path; every point must be
        // loaded, inside the border, unobstructed, supported and open dry ground.
        Vec3 origin = mob.m_20182_();
        Vec3 delta = destination.m_82546_(origin);
        if (!mob.m_20096_() || Math.abs(delta.f_82480_) > 0.125D) return false;
        int samples = Math.max(1, (int) Math.ceil(delta.m_165924_() * 4.0D));
        for (int i = 1; i <= samples; i++) {
            Vec3 point = origin.m_165921_(destination, i / (double) samples);
            point = ManagedGroundNodeEvaluator.mountedClearancePoint(mob, point);
            // Uses floor for x and z and ceil(y - 0.001) for y. At y 64.0 this is block 64, at y
            // 64.3 it is block 65.
            BlockPos pos = new BlockPos(
                    Mth.m_14107_(point.f_82479_),
                    Mth.m_14165_(point.f_82480_ - 0.001D),
                    Mth.m_14107_(point.f_82481_));
            if (!mob.m_9236_().m_46805_(pos)
                    || !mob.m_9236_().m_6857_().m_61937_(pos)) return false;
            if (mob.m_9236_().m_186434_(mob,
                    mob.m_20191_().m_82383_(point.m_82546_(origin)).m_82406_(0.005D)).iterator().hasNext()) return false;
            if (!RetreatNavigation.safeStepSupport(mob, point)) return false;
            if (MountService.isControlledMount(mob)
                    && !MountService.clearTravel(mob, point)) return false;
            // The path type must be OPEN or WALKABLE with zero malus, and neither the block nor
            // the one below may hold fluid.
            BlockPathTypes type = WalkNodeEvaluator.m_77604_(mob.m_9236_(), pos.m_122032_());
            if ((type != BlockPathTypes.OPEN && type != BlockPathTypes.WALKABLE)
                    || mob.m_21439_(type) != 0.0F
                    || !mob.m_9236_().m_6425_(pos).m_76178_()
                    || !mob.m_9236_().m_6425_(pos.m_7495_()).m_76178_()) return false;
        }
        return true;
    }

    /**
     * Checks the centre and four corners, inset 0.08 from the half-width (width 0.6 gives 0.22).
     * Each probe is a 0.05-wide box from 0.2 below to 0.001 above the point, and each must be
     * loaded and touch a collision shape.
     */
    static boolean supportedFeet(Mob mob, Vec3 point) {
        double inset = Math.max(0.0D, mob.m_20205_() * 0.5D - 0.08D);
        for (int i = 0; i < 5; i++) {
            double x = point.f_82479_ + (i == 0 ? 0.0D : i == 1 || i == 2 ? -inset : inset);
            double z = point.f_82481_ + (i == 0 ? 0.0D : i == 1 || i == 3 ? -inset : inset);
            AABB support = new AABB(x - 0.025D, point.f_82480_ - 0.200D,
                    z - 0.025D, x + 0.025D, point.f_82480_ + 0.001D, z + 0.025D);
            if (!mob.m_9236_().m_46805_(BlockPos.m_274561_(
                    x, point.f_82480_ - 0.100D, z)) || !mob.m_9236_()
                    .m_186434_(mob, support).iterator().hasNext()) return false;
        }
        return true;
    }

    /**
     * Range priority: mage casting; then independent ability range when normal attacks are off or
     * no ranged attack is available, skipped if zero; then a held ranged weapon; then native
     * ranged range or the positioning range.
     */
    private static double firingRange(Mob mob) {
        if (MageCasting.enabled(mob)) return MageCasting.range(mob);
        if (!NormalAttackPolicy.enabled(mob)
                || !(CombatReach.usesNativeRangedAttack(mob)
                || HeldRangedWeapons.supports(mob)
                || ProjectileWeapons.held(mob) != null)) {
            double independent = independentRange(mob, CombatService.currentTarget(mob));
            if (independent > 0.0D) return independent;
        }
        if (HeldRangedWeapons.supports(mob)) return HeldRangedWeapons.range(mob);
        return !RangedPositioning.enabled(mob) || CombatReach.usesNativeRangedAttack(mob)
                || NativeTemplateSettings.aiOverride(mob)
                ? CombatReach.rangedRange(mob) : RangedPositioning.range(mob);
    }

    /**
     * True only if native strafe input was recorded this tick or the previous one, strafing is
     * allowed, and the mob is eligible.
     */
    public static boolean nativeStrafeInput(Mob mob) {
        Long last = NATIVE_STRAFE.get(mob);
        long now = mob.m_9236_().m_46467_();
        return last != null && now >= last && now - last <= 1L
                && NativeTemplateSettings.behavior(mob).canStrafe()
                && eligible(mob, CombatService.currentTarget(mob), false);
    }

    /** Converts the same calculated local input into a short obstacle-aware jump path. */
    public static boolean prepareNativeStrafe(Mob mob, float forward, float sideways) {
        // Writes from this class are ignored. Local forward and sideways input becomes a unit
        // world direction that is probed 0.85 blocks out, so at yaw 0 with forward 1 the probe
        // lands 0.85 blocks along +z.
        if (writing(mob)
                || !eligible(mob, CombatService.currentTarget(mob), false)
                || !mob.m_20096_()
                || !(mob.m_21573_() instanceof GroundPathNavigation)
                || mob.m_20072_() || forward == 0.0F && sideways == 0.0F) return false;
        double magnitude = Math.sqrt(forward * forward + sideways * sideways);
        double yaw = Math.toRadians(mob.m_146908_());
        double dx = (sideways * Math.cos(yaw) - forward * Math.sin(yaw)) / magnitude;
        double dz = (forward * Math.cos(yaw) + sideways * Math.sin(yaw)) / magnitude;
        Vec3 point = mob.m_20182_().m_82520_(dx * 0.85D, 0.0D, dz * 0.85D);
        Vec3 landing = obstacleLanding(mob, point);
        // With no ledge found, no hop starts and false is returned.
        if (landing == null) return false;
        State state = STATES.computeIfAbsent(mob, ignored -> new State());
        return beginStep(mob, CombatService.currentTarget(mob), state, landing,
                mob.m_9236_().m_46467_());
    }

    /**
     * Fails during the 20-tick jump cooldown. Otherwise it records the target and tick so
     * ownership stays valid, allows up to 18 ticks to land, and keeps the retreat multiplier when
     * hopping during a retreat.
     */
    private static boolean beginStep(Mob mob, LivingEntity target, State state, Vec3 landing,
                                      long now) {
        if (now < state.nextJumpAt) return false;
        state.target = target.m_20148_();
        state.updatedAt = now;
        start(mob, state, Mode.STEP);
        state.destination = landing;
        state.stepUntil = now + 18L;
        state.nextJumpAt = now + 20L;
        state.stepSpeed = state.retreating
                ? NativeTemplateSettings
                        .behavior(mob)
                        .extensions()
                        .retreatSpeedMultiplier()
                : 1.0D;
        state.ownedStrafe = false;
        ((ManagedJumpAccess) mob).hyrm$jumpFromGround();
        mob.f_19812_ = true;
        writeStep(mob, state, state.stepSpeed);
        return true;
    }

    /**
     * Move-to the step destination at the given speed, inside the write scope.
     */
    private static void writeStep(Mob mob, State state, double speed) {
        Vec3 destination = state.destination;
        writing(mob, () -> mob.m_21566_().m_6849_(destination.f_82479_, destination.f_82480_,
                destination.f_82481_, speed));
    }

    /**
     * Returns a landing point on a ledge 0.125 to 1.25 blocks above the feet, for a horizontal
     * offset between 0.1 and 1.5 blocks, or null when there is none or it is blocked.
     */
    private static Vec3 obstacleLanding(Mob mob, Vec3 destination) {
        if (!mob.m_20096_() || NavigationController.usesDirectFlight(mob) || mob.m_20072_()
                || !(mob.m_21573_() instanceof GroundPathNavigation)) return null;
        Vec3 origin = mob.m_20182_();
        Vec3 horizontal = destination.m_82546_(origin).m_82542_(1.0D, 0.0D, 1.0D);
        if (horizontal.m_165925_() > 1.5D * 1.5D || horizontal.m_165925_() < 0.01D) return null;
        AABB footprint = mob.m_20191_().m_82383_(horizontal).m_82406_(0.01D);
        // The probe spans from just below the feet up to the step limit so the
        // top of any ledge in the footprint is found.
        AABB support = new AABB(footprint.f_82288_, origin.f_82480_ - 0.100D,
                footprint.f_82290_, footprint.f_82291_, origin.f_82480_ + 1.260D,
                footprint.f_82293_);
        // The floor starts at the feet, so shapes below cannot lower the result. It takes the
        // highest collision top in the footprint column.
        double floor = origin.f_82480_;
        for (VoxelShape shape : mob.m_9236_().m_186434_(mob, support)) {
            for (AABB box : shape.m_83299_()) {
                if (box.m_82381_(support)) floor = Math.max(floor, box.f_82292_);
            }
        }
        double rise = floor - origin.f_82480_;
        if (rise <= 0.125D || rise > 1.25D) return null;
        // Points are spaced at most 0.25 blocks apart, with at least 2 intervals. For 0.85 blocks,
        // ceil(3.4) = 4 intervals, giving 5 points.
        int samples = Math.max(2, (int) Math.ceil(horizontal.m_82553_() * 4.0D));
        // Sample the body raised onto the ledge plus a small margin.
        for (int i = 0; i <= samples; i++) {
            Vec3 point = origin.m_82549_(horizontal.m_82490_(i / (double) samples))
                    .m_82520_(0.0D, rise + 0.025D, 0.0D);
            BlockPos pos = BlockPos.m_274446_(point);
            if (!mob.m_9236_().m_46805_(pos)
                    || !mob.m_9236_().m_6857_().m_61937_(pos)) return null;
            AABB body = mob.m_20191_().m_82383_(point.m_82546_(origin)).m_82406_(0.005D);
            if (mob.m_9236_().m_186434_(mob,
                    body).iterator().hasNext()) return null;
            if (MountService.isControlledMount(mob)
                    && !MountService.clearTravel(mob, point)) return null;
            // Column from 0.15 below the original feet to the bottom of the raised body. It must
            // hit something, so the raised body rests on support.
            AABB below = new AABB(body.f_82288_, origin.f_82480_ - 0.150D,
                    body.f_82290_, body.f_82291_, body.f_82289_, body.f_82293_);
            if (!mob.m_9236_().m_186434_(mob, below).iterator().hasNext()) return null;
            BlockPathTypes type = WalkNodeEvaluator.m_77604_(mob.m_9236_(), pos.m_122032_());
            if ((type != BlockPathTypes.WALKABLE && type != BlockPathTypes.OPEN)
                    || mob.m_21439_(type) != 0.0F
                    || !mob.m_9236_().m_6425_(pos).m_76178_()
                    || !mob.m_9236_().m_6425_(pos.m_7495_()).m_76178_()) return null;
        }
        // Keeps the requested x and z and lifts y to the ledge top.
        return new Vec3(destination.f_82479_, floor, destination.f_82481_);
    }

    /**
     * Unit horizontal vector from the target to the mob. When the two overlap horizontally, it
     * derives an angle from the entity id instead, so the fallback is fixed per mob.
     */
    private static Vec3 horizontalAway(Mob mob, LivingEntity target) {
        Vec3 delta = mob.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (delta.m_82556_() > 0.0001D) return delta.m_82541_();
        double angle = mob.m_19879_() * 2.399963229728653D;
        return new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
    }

    /**
     * Ground movement uses the shared local probe. Flight, or water navigation while in water,
     * samples four points along the line. Anything else is refused.
     */
    private static boolean safeStep(Mob mob, State state, Vec3 destination, long now) {
        if (mob.m_21573_() instanceof GroundPathNavigation
                && !NavigationController.usesDirectFlight(mob) && !mob.m_20072_()) {
            return state.groundProbe.clear(mob, destination, now);
        }
        boolean flight = NavigationController.usesDirectFlight(mob);
        boolean swimming = mob.m_21573_() instanceof WaterBoundPathNavigation && mob.m_20069_();
        if (!flight && !swimming) return false;
        Vec3 origin = mob.m_20182_();
        for (int i = 1; i <= 4; i++) {
            Vec3 point = origin.m_165921_(destination, i / 4.0D);
            BlockPos pos = BlockPos.m_274446_(point);
            if (!mob.m_9236_().m_46805_(pos)
                    || !mob.m_9236_().m_6857_().m_61937_(pos)) return false;
            if (mob.m_9236_().m_186434_(mob,
                    mob.m_20191_().m_82383_(point.m_82546_(origin)).m_82406_(0.001D)).iterator().hasNext()) return false;
            // Swimmers must stay in water at every sample.
            if (swimming && !mob.m_9236_().m_6425_(pos).m_205070_(FluidTags.f_13131_)) return false;
            if (MountService.isControlledMount(mob)
                    && !MountService.clearTravel(mob, point)) return false;
        }
        return true;
    }

    /**
     * Zero means the mob has no enabled offensive ability.
     */
    private static double independentRange(Mob mob, LivingEntity target) {
        return AbilityRuntime.enabledOffense(mob)
                ? AbilityRuntime.offensiveRange(mob, target) : 0.0D;
    }

    /**
     * Whether a mob that has already retreated from this target should hold
     * its position because the target is within its independent ability range.
     */
    public static boolean holdsAfterRetreat(Mob mob, LivingEntity target) {
        // Holds only for the same live target, with retreat enabled, no AI override, and the mob
        // still eligible. The distance is compared squared against the range.
        State state = STATES.get(mob);
        if (state == null || !state.hasRetreated || target == null
                || !target.m_6084_()
                || !target.m_20148_().equals(state.target)
                || !NativeTemplateSettings.behavior(mob).extensions().rangedRetreat()
                || NativeTemplateSettings.aiOverride(mob)
                || !eligible(mob, target, false)) return false;
        double range = independentRange(mob, target);
        return range > 0.0D && mob.m_20280_(target) <= range * range;
    }

    /**
     * Requires server side, a live managed mob and a live target in the same level, no hold order,
     * no external navigation control or travel lock, and a positive movement-speed attribute. It
     * also needs some ranged means. By && precedence, AI override counts only together with a held
     * projectile or ranged weapon.
     */
    private static boolean eligible(Mob mob, LivingEntity target, boolean holdPosition) {
        return mob.m_9236_() instanceof ServerLevel && CombatReach.managed(mob) && mob.m_6084_()
                && !mob.m_213877_() && !mob.m_21525_() && !mob.m_5803_() && target != null
                && target.m_6084_() && !target.m_213877_()
                && target.m_9236_() == mob.m_9236_() && !holdPosition && !mob.m_20159_()
                && !NavigationController.isControlled(mob)
                && !CombatService.locksNaturalTravel(mob)
                && NativeTemplateSettings
                        .behavior(mob)
                        .allowCombatMovement()
                && (!(mob.m_6688_() instanceof Player) || MountService.autonomous(mob))
                && (!MountService.isArmyCarrier(mob) || MountService.autonomous(mob))
                && mob.m_21051_(Attributes.f_22279_) != null
                && !(mob.m_21133_(Attributes.f_22279_) <= 0.0D)
                && (MageCasting.enabled(mob) || RangedPositioning.enabled(mob)
                || CombatReach.usesNativeRangedAttack(mob)
                || NativeTemplateSettings.aiOverride(mob)
                && (ProjectileWeapons.held(mob) != null
                || HeldRangedWeapons.supports(mob))
                || independentRange(mob, target) > 0.0D);
    }

    /**
     * AI override disables native-strafe detection. Otherwise strafing counts as native when it
     * was recorded within 4 ticks, or the mob is a BaseCombatEntity, or it runs a bow attack goal.
     */
    private static boolean nativeStrafing(Mob mob, long now) {
        if (NativeTemplateSettings.aiOverride(mob)) return false;
        Long last = NATIVE_STRAFE.get(mob);
        return last != null && now >= last && now - last <= 4L || mob instanceof BaseCombatEntity
                || mob.f_21345_.m_148105_().stream().anyMatch(goal ->
                goal.m_26015_() instanceof RangedBowAttackGoal);
    }

    /**
     * Records the tick of native strafe input, skipping this class's own writes, unmanaged mobs
     * and the client side.
     */
    public static void nativeStrafe(Mob mob) {
        if (writing(mob) || !CombatReach.managed(mob) || mob.m_9236_().f_46443_) {
            return;
        }
        NATIVE_STRAFE.put(mob, mob.m_9236_().m_46467_());
    }

    /**
     * Records the strafe, then blocks it only while this class owns the mob in RETREAT or STEP. An
     * owned STRAFE yields to the native strafe and releases its input.
     */
    public static boolean blocksNativeStrafe(Mob mob) {
        if (writing(mob)) return false;
        nativeStrafe(mob);
        State state = STATES.get(mob);
        if (!ownsMovement(mob)) return false;
        if (state.mode != Mode.RETREAT && state.mode != Mode.STEP) {
            releaseInput(mob, state);
            return false;
        }
        return true;
    }

    /**
     * Ownership lapses if tick has not refreshed the state within 1 tick, or if the current target
     * has changed.
     */
    public static boolean ownsMovement(Mob mob) {
        State state = STATES.get(mob);
        if (state == null || state.mode == Mode.NONE
                || mob.m_9236_().m_46467_() - state.updatedAt > 1L) return false;
        LivingEntity target = CombatService.currentTarget(mob);
        return eligible(mob, target, false) && state.target.equals(target.m_20148_());
    }

    /**
     * Identity check against the mob whose writes are in progress on this thread.
     */
    public static boolean writing(Mob mob) { return WRITING.get() == mob; }
    public static boolean retreating(Mob mob) {
        State state = STATES.get(mob);
        return state != null && state.mode == Mode.RETREAT && ownsMovement(mob);
    }

    /**
     * Path navigation is blocked during an owned retreat, except for writes from this class.
     */
    public static boolean blocksNavigation(Mob mob) {
        return !writing(mob) && retreating(mob);
    }

    /** Opens the shared movement write-scope for callers outside this class. */
    public static void writeMovement(Mob mob, Runnable operation) {
        writing(mob, operation);
    }

    /**
     * Saves and restores the previous mob, removing the value when there was none, so nested and
     * failing operations unwind correctly.
     */
    private static void writing(Mob mob, Runnable operation) {
        Mob previous = WRITING.get();
        WRITING.set(mob);
        try { operation.run(); }
        finally {
            if (previous == null) WRITING.remove();
            else WRITING.set(previous);
        }
    }

    /**
     * Only the move out of NONE cancels natural routes and stops the path. Switching between
     * active modes leaves them alone.
     */
    private static void start(Mob mob, State state, Mode mode) {
        if (state.mode == Mode.NONE) {
            NaturalCombatRoutes.cancel(mob);
            // Stop any running path so it no longer drives the move control.
            mob.m_21573_().m_26573_();
        }
        state.mode = mode;
    }
    /**
     * Drops the state entirely, releasing any input it held.
     */
    public static void clear(Mob mob) {
        State state = STATES.remove(mob);
        if (state != null) releaseInput(mob, state);
    }

    /**
     * Always clears the retreat route. When nothing is owned or navigation control has the mob, it
     * only resets the fields and leaves the move control alone.
     */
    private static void releaseInput(Mob mob, State state) {
        RetreatNavigation.clear(mob);
        if (state.mode == Mode.NONE || NavigationController.isControlled(mob)) {
            state.mode = Mode.NONE;
            state.ownedStrafe = false;
            state.destination = null;
            return;
        }
        MoveControl control = mob.m_21566_();
        // The move control still targets this state's destination if its wanted position lies
        // within 0.01 blocks of it.
        boolean ourDestination = state.destination != null && control.m_24995_()
                && new Vec3(control.m_25000_(), control.m_25001_(), control.m_25002_())
                        .m_82557_(state.destination) < 0.0001D;
        // Sets WAIT and zeroes the input only for input this class wrote, so another system's move
        // target is left as it is.
        if (state.mode == Mode.RETREAT || state.ownedStrafe || ourDestination) {
            ((MoveControlStateAccess) control).hyrm$setOperation(MoveControl.Operation.WAIT);
            mob.m_21570_(0.0F);
            mob.m_21564_(0.0F);
        }
        state.mode = Mode.NONE;
        state.ownedStrafe = false;
        state.destination = null;
    }

    /**
     * Server stop empties every per-mob map and the retreat route cache.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        STATES.clear(); NATIVE_STRAFE.clear(); RetreatNavigation.reset();
    }
}
