/*
 * Runs collective block digging for commanded units on the server. assign filters and normalizes
 * the requested positions into one Group shared by every accepted unit, and records a Job per unit
 * in the static JOBS map; each Job also adds a priority-0 goal to its driving mob. At the end of
 * every server tick, tick checks each job and then advances it: the job claims the nearest free
 * block, paths its driver to a standing spot found by approach, holds there while progress stages
 * advance, and then breaks the block through breakTerrainBlock. Damage events can pause a job for
 * defense, and sync sends the owner's remaining blocks to DigNetwork after each change.
 */
package com.garmera.hywrecruitmentmanager.breaking;

import com.garmera.hywrecruitmentmanager.combat.CombatRules;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.data.BlockBreakingSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;
import com.garmera.hywrecruitmentmanager.movement.adapter.NativeMovementAdapter;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.unit.AcceptedCommand;
import com.garmera.hywrecruitmentmanager.unit.ManagedGriefing;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Coordinates collective mining. A targeted command provides a shared,
 * claimed block group. Each joined unit lets its driver pathfind to a
 * work position and breaks the block only while the driver holds there.
 */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class DigService {
    /** Maximum number of blocks accepted per dig assignment. */
    public static final int MAX_BLOCKS = 512;
    /**
     * Jobs keyed by the commanded unit. A mob can also be found as the driver of another key's
     * job, so active, job and cancel scan the values for a driver match when the key lookup fails.
     */
    private static final Map<Mob, Job> JOBS = new HashMap<>();
    /** Approach path searches still allowed in the current server tick. */
    private static int approachBudget;
    /**
     * Shared by both kinds of path Job.tick starts: approach paths and hold-in-place paths.
     */
    private static final NavigationController.Settings NAV = new NavigationController.Settings(
            1.0, 0.55, 15, 100, 1200);

    private DigService() {}

    /**
     * True for a unit that has a job of its own or drives a unit that has one; always false when
     * the unit's level has f_46443_ set.
     */
    public static boolean active(final Mob unit) {
        return !unit.m_9236_().f_46443_
                && (JOBS.containsKey(unit)
                || JOBS.values().stream().anyMatch(job -> job.driver == unit));
    }

    /**
     * Prefers the job keyed by the unit, then falls back to the first job whose driver is the
     * unit, or null.
     */
    private static Job job(final Mob unit) {
        final Job own = JOBS.get(unit);
        return own != null ? own : JOBS.values().stream()
                .filter(value -> value.driver == unit).findFirst().orElse(null);
    }

    /**
     * Returns the attacker a digging unit may fight back against, or null.
     */
    public static LivingEntity defenseTarget(final Mob unit) {
        // The defender counts only while it passes m_6084_, fails m_213877_, shares the unit's
        // level, is still allowed by CombatRules, and the rider's template still has retaliation
        // on. Settings come from job.mob even when the caller is the driver.
        final Job job = job(unit);
        return job != null && job.defender != null
                && job.defender.m_6084_() && !job.defender.m_213877_()
                && job.defender.m_9236_() == unit.m_9236_()
                && CombatRules.allowed(unit, job.defender)
                && NativeTemplateSettings.behavior(job.mob).blockBreaking().retaliate()
                ? job.defender : null;
    }

    /**
     * While a job is active, every target is suppressed except the current defense target; a null
     * candidate also counts as suppressed.
     */
    public static boolean suppressesTarget(final Mob unit,
                                           final LivingEntity candidate) {
        return active(unit) && (candidate == null
                || candidate != defenseTarget(unit));
    }

    /**
     * Runs at lowest priority, after other damage handlers. It switches a digging unit to defense
     * against a nearby living attacker.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(final LivingDamageEvent event) {
        // Ignores zero or negative damage, non-mob victims, levels with f_46443_ set, and sources
        // whose m_7639_ entity is not living.
        if (event.getAmount() <= 0f
                || !(event.getEntity() instanceof Mob unit)
                || unit.m_9236_().f_46443_
                || !(event.getSource().m_7639_() instanceof LivingEntity attacker)) {
            return;
        }
        // Returns if the unit already has a valid defender, if its template forbids retaliation,
        // or if CombatRules forbids fighting this attacker.
        final Job job = job(unit);
        if (job == null || defenseTarget(job.mob) != null
                || !NativeTemplateSettings.behavior(job.mob).blockBreaking().retaliate()
                || !CombatRules.allowed(job.mob, attacker)) {
            return;
        }
        final AABB own = job.mob.m_20191_();
        final AABB other = attacker.m_20191_();
        // Each gap is the distance between the two boxes on one horizontal axis, or zero where
        // they overlap.
        final double dx = Math.max(0.0, Math.max(own.f_82288_ - other.f_82291_,
                other.f_82288_ - own.f_82291_));
        final double dz = Math.max(0.0, Math.max(own.f_82290_ - other.f_82293_,
                other.f_82290_ - own.f_82293_));
        // A squared gap above 4.0 means more than 2 blocks apart; for example, gaps of 1.5 and 1.5
        // give 4.5 and are rejected. The attacker must also overlap the unit's box vertically,
        // with 0.01 of slack, and pass the m_148306_ check of m_21574_.
        if (dx * dx + dz * dz > 4.0
                || other.f_82289_ > own.f_82292_ + 0.01
                || other.f_82292_ < own.f_82289_
                || !job.mob.m_21574_().m_148306_(attacker)) {
            return;
        }
        // Releasing first gives up the claim and the path so other units can take the block while
        // this one fights. Job.tick then pauses until defenseTarget returns null.
        job.release();
        job.defender = attacker;
        CombatService.manageDigDefense(job.mob);
    }

    /**
     * Does nothing when the level has f_46443_ set. Ends any break-through as well as the dig job.
     */
    public static void cancel(final Mob unit) {
        if (unit.m_9236_().f_46443_) {
            return;
        }
        BreakThroughService.cancel(unit);
        // A unit can be either a job key or the driver of another job, so the driver match is
        // searched when there is no direct entry.
        Job job = JOBS.remove(unit);
        if (job == null) {
            final var entry = JOBS.entrySet().stream()
                    .filter(value -> value.getValue().driver == unit)
                    .findFirst().orElse(null);
            if (entry != null) {
                job = JOBS.remove(entry.getKey());
            }
        }
        if (job != null) {
            // Removal comes before release, so release also takes the working goal off the driver.
            job.release();
            if (job.defender != null) {
                CombatService.endDigDefense(job.mob);
            }
            // Resends the owner's remaining blocks; once the last job of that owner ends, this
            // sends an empty set.
            sync(job);
        }
    }

    /** Assigns the workers to dig the given blocks. Returns accepted units. */
    public static int assign(final ServerPlayer owner,
                             final Collection<Mob> workers,
                             final Collection<BlockPos> positions) {
        // The LinkedHashSet keeps request order and merges positions that map to the same root.
        // The cap counts distinct roots, so at most 512 blocks enter the group.
        final LinkedHashSet<BlockPos> blocks = new LinkedHashSet<>();
        for (final BlockPos position : positions) {
            if (blocks.size() >= MAX_BLOCKS) {
                break;
            }
            // Skips positions that fail m_46805_ or the world border test, or whose m_203193_
            // against the owner exceeds 65536 (256 squared).
            if (!owner.m_284548_().m_46805_(position)
                    || !owner.m_284548_().m_6857_().m_61937_(position)
                    || position.m_203193_(owner.m_20182_()) > 256.0 * 256.0) {
                continue;
            }
            blocks.add(BreakingRules.root(owner.m_284548_(), position).m_7949_());
        }
        // One Group is shared by every accepted worker, so claims and removals are seen by all of
        // them.
        final Group group = new Group(owner, blocks);
        int accepted = 0;
        final HashSet<UUID> drivers = new HashSet<>();
        for (final Mob selected : workers) {
            // A selected mob is replaced by its command unit, so selecting a mount or its rider
            // resolves to the same unit.
            final Mob unit = MountService.commandUnit(selected);
            // Rejects dead or unsupported units, units the owner cannot control, templates not in
            // DIG mode, and units allowed to break none of the blocks. With an empty block set,
            // noneMatch is true, so every worker is rejected.
            if (!unit.m_6084_()
                    || !NavigationController.assess(MountService.drivingMob(unit)).supported()
                    || UnitService.resolve(unit)
                    .filter(entry -> entry.canControl(owner.m_20148_()))
                    .isEmpty()
                    || NativeTemplateSettings.behavior(unit).blockBreaking().mode()
                    != BlockBreakingSpec.Mode.DIG
                    || blocks.stream().noneMatch(position -> BreakingRules.permits(
                    NativeTemplateSettings.behavior(unit).blockBreaking(),
                    unit.m_9236_(), position))) {
                continue;
            }
            final Mob driver = MountService.drivingMob(unit);
            // Only one job per driving mob; a second selection that shares the same driver is
            // skipped and not counted.
            if (!drivers.add(driver.m_20148_())) {
                continue;
            }
            // Clears any earlier dig, movement and combat orders, and stops native movement on
            // both unit and driver, so the new job starts from rest.
            cancel(unit);
            MovementService.cancelUnit(unit);
            CombatService.cancelOrders(unit);
            if (unit instanceof BaseCombatEntity nativeUnit) {
                NativeMovementAdapter.stop(List.of(nativeUnit));
            }
            if (driver != unit && driver instanceof BaseCombatEntity nativeDriver) {
                NativeMovementAdapter.stop(List.of(nativeDriver));
            }
            unit.m_6710_(null);
            JOBS.put(unit, new Job(unit, group));
            accepted++;
        }
        // The group is still created when no worker is accepted, but it is never stored, so
        // nothing is synced.
        if (accepted > 0) {
            sync(owner);
        }
        return accepted;
    }

    private static void sync(final Job job) {
        sync(job.group.owner);
    }

    /**
     * Sends the union of the blocks still left in every group this owner has jobs in.
     */
    private static void sync(final ServerPlayer owner) {
        final Set<BlockPos> remaining = new LinkedHashSet<>();
        JOBS.values().stream()
                .filter(job -> job.group.owner == owner)
                .forEach(job -> remaining.addAll(job.group.blocks));
        DigNetwork.sync(owner, remaining);
    }

    @SubscribeEvent
    public static void tick(final TickEvent.ServerTickEvent event) {
        // Works only in the END phase, so each job advances once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Resets the shared allowance to 8 new approach searches for this tick, across all jobs.
        approachBudget = 8;
        // Iterates over a copy because cancel and Job.tick can remove entries from JOBS.
        for (final var entry : List.copyOf(JOBS.entrySet())) {
            final Mob unit = entry.getKey();
            final Job job = entry.getValue();
            // Ends the job if the unit is gone, is in another level than the owner, the owner is
            // dead or fails m_9232_ (not applied to fake players), the template has left DIG mode,
            // or the captured command authority no longer lets it continue.
            if (!unit.m_6084_()
                    || unit.m_213877_()
                    || unit.m_9236_() != job.group.owner.m_9236_()
                    || !job.group.owner.m_6084_()
                    || (!(job.group.owner instanceof FakePlayer)
                    && job.group.owner.m_9232_())
                    || NativeTemplateSettings.behavior(unit).blockBreaking().mode()
                    != BlockBreakingSpec.Mode.DIG || !job.authority.mayContinue(job.group.owner, unit)) {
                cancel(unit);
                continue;
            }
            // A driver change, such as mounting or dismounting, invalidates the goal and path
            // bound to the old driver, so the job is cancelled.
            if (MountService.drivingMob(unit) != job.driver) {
                cancel(unit);
                continue;
            }
            job.tick();
        }
    }

    /**
     * Cancels every job on shutdown so claims, goals and progress displays are released.
     */
    @SubscribeEvent
    public static void stopped(final ServerStoppedEvent event) {
        for (final Mob unit : List.copyOf(JOBS.keySet())) {
            cancel(unit);
        }
    }

    /**
     * Breaks a block as the owner, using the unit's template for drops, swing and the permit rule.
     */
    public static boolean breakBlock(final Mob unit,
                                     final ServerPlayer owner,
                                     final BlockPos position) {
        final var settings = NativeTemplateSettings.behavior(unit).blockBreaking();
        return breakTerrainBlock(unit, owner, position, settings.dropBlocks(),
                settings.swing(), candidate -> BreakingRules.permits(
                        settings, unit.m_9236_(), candidate));
    }

    /**
     * The position is first mapped to its root block, and every check that follows runs on that
     * root. Returns true only if ManagedGriefing reports the block broken.
     */
    static boolean breakTerrainBlock(final Mob unit,
                                     final ServerPlayer owner,
                                     BlockPos position,
                                     final boolean drops,
                                     final boolean swing,
                                     final Predicate<BlockPos> permits) {
        if (!(unit.m_9236_() instanceof ServerLevel level)
                || !level.m_46805_(position)) {
            return false;
        }
        // The root can be a different position, so it is checked again for m_46805_, the world
        // border, m_7966_ for the owner, and the permit predicate.
        position = BreakingRules.root(level, position);
        if (!level.m_46805_(position)
                || !level.m_6857_().m_61937_(position)
                || !level.m_7966_(owner, position)
                || !permits.test(position)) {
            return false;
        }
        final BlockState state = level.m_8055_(position);
        // For a door, the other half lies above a lower half or below an upper half. If that spot
        // holds the same block, it must also pass m_7966_, and its own BreakEvent must not be
        // cancelled, so one half is not broken when the other is protected.
        if (state.m_60734_() instanceof DoorBlock) {
            final BlockPos otherPosition = state.m_61143_(DoorBlock.f_52730_)
                    == DoubleBlockHalf.LOWER
                    ? position.m_7494_() : position.m_7495_();
            final BlockState other = level.m_8055_(otherPosition);
            if (other.m_60734_() == state.m_60734_()
                    && (!level.m_7966_(owner, otherPosition)
                    || MinecraftForge.EVENT_BUS.post(
                    new BlockEvent.BreakEvent(level, otherPosition, other, owner)))) {
                return false;
            }
        }
        // Forge's post returns true when a listener cancels the event, which stops the break.
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(
                level, position, state, owner))) {
            return false;
        }
        // The swing plays only after a break succeeds.
        final boolean broken = ManagedGriefing.commandBreak(level, position, drops, unit);
        if (broken && swing) {
            unit.m_6674_(InteractionHand.MAIN_HAND);
        }
        return broken;
    }

    /**
     * Runs for every server-side mob on ticks where f_19797_ is even, not only for diggers, and
     * steers any mob that has a commanded navigation target.
     */
    @SubscribeEvent
    public static void obstacles(final LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof Mob unit && !unit.m_9236_().f_46443_
                && unit.f_19797_ % 2 == 0) {
            final Vec3 target = NavigationController.commandedTarget(unit);
            if (target != null) {
                BreakThroughService.steeringPoint(unit, target);
            }
        }
    }

    /**
     * Reach test from the unit's current box, with no offset.
     */
    private static boolean reach(final Mob unit, final BlockPos position) {
        return reachFrom(unit, Vec3.f_82478_, position);
    }

    /**
     * The translation lets approach test a standing point without moving the unit.
     */
    private static boolean reachFrom(final Mob unit,
                                     final Vec3 translation,
                                     final BlockPos position) {
        // Clamps the block center into the box on each axis to get the nearest point of the box. A
        // squared distance above 9.0 means more than 3 blocks away.
        final Vec3 center = Vec3.m_82512_(position);
        final AABB box = unit.m_20191_().m_82383_(translation);
        final Vec3 closest = new Vec3(
                Math.max(box.f_82288_, Math.min(box.f_82291_, center.f_82479_)),
                Math.max(box.f_82289_, Math.min(box.f_82292_, center.f_82480_)),
                Math.max(box.f_82290_, Math.min(box.f_82293_, center.f_82481_)));
        if (closest.m_82557_(center) > 9.0) {
            return false;
        }
        // A collider ray that ignores fluids must either hit nothing or hit this block itself, so
        // walls block reach but the target does not.
        final var hit = unit.m_9236_().m_45547_(new ClipContext(
                unit.m_146892_().m_82549_(translation), center,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, unit));
        return hit.m_6662_() == HitResult.Type.MISS
                || hit.m_82425_().equals(position);
    }

    /**
     * Shared state of one assign call: the owner, the blocks still to dig, and the blocks a job is
     * currently working on.
     */
    private static final class Group {
        final ServerPlayer owner;
        final Set<BlockPos> blocks;
        /**
         * A block stays claimed from selection until release, so no two jobs of the group work on
         * it at once.
         */
        final Set<BlockPos> claimed = new HashSet<>();

        Group(final ServerPlayer owner, final Set<BlockPos> blocks) {
            this.owner = owner;
            this.blocks = blocks;
        }
    }

    /**
     * Per-unit dig state. The working goal is added to the driver, while range, look and progress
     * use the rider.
     */
    private static final class Job {
        final AcceptedCommand authority;
        final Mob mob;
        final Mob driver;
        final Group group;
        /**
         * Blocks this job failed to approach, reach or break; they are cleared after a successful
         * break or after a defense ends.
         */
        final Set<BlockPos> skipped = new HashSet<>();
        BlockPos current;
        /**
         * State of current at claim time; any change means the block no longer needs digging by
         * this job.
         */
        BlockState original;
        LivingEntity defender;
        NavigationController.Handle path;
        /**
         * Game tick at which holding began breaking, or -1 before that. Durations are in ticks, so
         * 20 make one second.
         */
        long started = -1;
        long assigned;
        /**
         * Tick before which no new approach or hold is tried; set to now plus 40 to 59, offset by
         * entity id so units do not retry together.
         */
        long nextApproach;
        int lastStage = -1;
        /**
         * True when path is a hold at the driver's spot and not an approach path.
         */
        boolean holding;
        final Goal working;

        Job(final Mob unit, final Group group) {
            this.authority = AcceptedCommand.capture(group.owner, unit);
            this.mob = unit;
            this.driver = MountService.drivingMob(unit);
            this.group = group;
            // The goal runs while this job is still registered for the unit and the claimed block
            // is within reach. While it runs it holds MOVE, LOOK and TARGET, so lower-priority
            // goals needing those flags cannot run, and each of its ticks calls m_26573_ on the
            // driver's m_21573_.
            this.working = new Goal() {
                {
                    m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.TARGET));
                }

                @Override
                public boolean m_8036_() {
                    return JOBS.get(unit) == Job.this
                            && current != null
                            && DigService.reach(unit, current);
                }

                @Override
                public void m_8037_() {
                    driver.m_21573_().m_26573_();
                }
            };
            // Priority 0 puts the goal ahead of the driver's other goals.
            driver.f_21345_.m_25352_(0, working);
        }

        /**
         * Safe to call repeatedly. It always closes the path, clears the progress display with
         * stage -1, and frees the claim.
         */
        void release() {
            if (path != null) {
                path.close();
                path = null;
            }
            holding = false;
            if (current != null) {
                ((ServerLevel) mob.m_9236_()).m_6801_(
                        mob.m_19879_(), current, -1);
                group.claimed.remove(current);
            }
            current = null;
            started = -1;
            lastStage = -1;
            // The goal is removed only after cancel has taken the job out of JOBS; mid-job
            // releases keep it for the next block.
            if (JOBS.get(mob) != this) {
                driver.f_21345_.m_25363_(working);
            }
        }

        /**
         * Advances one job by one tick: pick a block, approach it, hold, show progress, then
         * break.
         */
        void tick() {
            final long now = mob.m_9236_().m_46467_();
            // Paused while a valid defender exists. The first tick after that ends the defense and
            // clears skipped, so blocks are retried.
            if (defenseTarget(mob) != null) {
                return;
            }
            if (defender != null) {
                defender = null;
                CombatService.endDigDefense(mob);
                skipped.clear();
            }
            // Passes null to m_6710_ each tick, as assign does.
            mob.m_6710_(null);
            // Picks the nearest block by m_203193_ that is unclaimed, not skipped, passes m_46805_
            // and is permitted. If none is left, the job cancels itself.
            if (current == null) {
                current = group.blocks.stream()
                        .filter(candidate -> !group.claimed.contains(candidate)
                                && !skipped.contains(candidate)
                                && mob.m_9236_().m_46805_(candidate)
                                && BreakingRules.permits(NativeTemplateSettings
                                .behavior(mob).blockBreaking(), mob.m_9236_(),
                                candidate))
                        .min(Comparator.comparingDouble(
                                candidate -> candidate.m_203193_(mob.m_20182_())))
                        .orElse(null);
                if (current == null) {
                    cancel(mob);
                    return;
                }
                group.claimed.add(current);
                original = mob.m_9236_().m_8055_(current);
                assigned = now;
            }
            // Compared by identity with the state stored at claim time. A change means the block
            // was altered elsewhere, so it is dropped from the group for everyone.
            if (mob.m_9236_().m_8055_(current) != original) {
                group.blocks.remove(current);
                release();
                sync(this);
                return;
            }
            if (now < nextApproach) {
                return;
            }
            // Out of reach: reset the break timer and the progress display, and drop any hold path
            // before approaching.
            if (!reach(mob, current)) {
                started = -1;
                if (lastStage >= 0) {
                    ((ServerLevel) mob.m_9236_()).m_6801_(
                            mob.m_19879_(), current, -1);
                    lastStage = -1;
                }
                if (holding) {
                    path.close();
                    path = null;
                    holding = false;
                }
                if (path == null) {
                    // Waits until the driver can start a search, or 40 ticks after the claim, so
                    // an airborne driver that never meets any of the other checks still gets a
                    // path.
                    final boolean ready = NavigationController
                            .usesDirectFlight(driver)
                            || WaterDepth.supports(driver)
                            || driver.m_20096_()
                            || driver.m_20072_()
                            || now - assigned >= 40;
                    if (!ready
                            || !NavigationController.assess(driver).supported()) {
                        return;
                    }
                    // Post-decrement: with a budget of 8, the first eight searches in a tick pass
                    // and the ninth sees 0 and waits for a later tick. Budget is used up even when
                    // approach then finds no spot.
                    if (approachBudget-- <= 0) {
                        return;
                    }
                    final Vec3 approach = approach();
                    if (approach == null) {
                        // No standing spot: skip this block for this job and back off, so another
                        // job or another block can be tried.
                        nextApproach = now + 40 + Math.floorMod(mob.m_19879_(), 20);
                        skipped.add(current);
                        release();
                        return;
                    }
                    path = NavigationController.beginExact(
                            driver, approach, NAV, now);
                }
                // ARRIVED only closes the path and keeps the claim; the next tick checks reach
                // again.
                final var status = path.tick(now, true);
                if (status != NavigationController.Status.RUNNING) {
                    path.close();
                    path = null;
                    if (status != NavigationController.Status.ARRIVED) {
                        nextApproach = now + 40 + Math.floorMod(mob.m_19879_(), 20);
                        skipped.add(current);
                        release();
                    }
                }
                return;
            }
            // In reach: replace any approach path with an exact path to the driver's own position,
            // so the driver is held in place.
            if (!holding) {
                if (!NavigationController.assess(driver).supported()) {
                    return;
                }
                if (path != null) {
                    path.close();
                }
                path = NavigationController.beginExact(
                        driver, driver.m_20182_(), NAV, now);
                holding = true;
                driver.m_20256_(Vec3.f_82478_);
            }
            // A hold that stops running backs off, but the claim stays and the block is not
            // skipped.
            if (path.tick(now, false, true)
                    != NavigationController.Status.RUNNING) {
                path.close();
                path = null;
                holding = false;
                nextApproach = now + 40 + Math.floorMod(mob.m_19879_(), 20);
                return;
            }
            mob.m_21563_().m_24964_(Vec3.m_82512_(current));
            if (started < 0) {
                started = now;
            }
            final var spec = NativeTemplateSettings.behavior(mob).blockBreaking();
            // Checked again each tick, since the template or block can change during the break.
            if (!BreakingRules.permits(spec, mob.m_9236_(), current)) {
                skipped.add(current);
                release();
                return;
            }
            // Seconds are turned into ticks, rounded up, with at least 1; for example, 1.5 seconds
            // gives 30 ticks.
            final int duration = Math.max(1, (int) Math.ceil(
                    BreakingRules.seconds(spec, mob.m_9236_(), current) * 20.0));
            // Progress stage 0 to 9, scaled by elapsed ticks: 15 of 30 ticks gives 150 / 30 = 5.
            // It is sent only when it changes.
            final int stage = Math.min(9, (int) ((now - started) * 10 / duration));
            if (stage != lastStage) {
                ((ServerLevel) mob.m_9236_()).m_6801_(
                        mob.m_19879_(), current, stage);
                lastStage = stage;
            }
            // Swings on the first tick of holding and every 10 ticks after.
            if (spec.swing() && (now - started) % 10 == 0) {
                mob.m_6674_(InteractionHand.MAIN_HAND);
            }
            // A failed break skips the block; a success removes it from the group and clears
            // skipped. Either way the claim is freed and the owner resynced.
            if (now - started >= duration) {
                if (!breakBlock(mob, group.owner, current)) {
                    skipped.add(current);
                } else {
                    group.blocks.remove(current);
                    skipped.clear();
                }
                release();
                sync(this);
            }
        }

        /**
         * Finds a point next to the block from which the driver's box fits and the rider can reach
         * the block, or null. The nearest point is chosen; walkers also need a found path to it.
         */
        Vec3 approach() {
            final ArrayList<Vec3> candidates = new ArrayList<>();
            final boolean flight = NavigationController.usesDirectFlight(driver);
            final boolean water = WaterDepth.supports(driver);
            // Stand far enough from the block to clear the driver's half width.
            final double standoff = Math.max(1.0, Math.ceil(
                    driver.m_20205_() * 0.5 + 0.5));
            // When flying or swimming, also search lower positions by the
            // rider's height above the driver.
            final int seatHeight = flight || water
                    ? (int)Math.floor(mob.m_20191_().m_82399_().f_82480_
                    - driver.m_20186_())
                    : 0;
            // Without a seat offset this tests layers -2 to 1 on four sides, 16 points; flyers and
            // swimmers add lower layers.
            for (int y = -2 - seatHeight; y <= 1; y++) {
                for (final Direction direction : Direction.Plane.HORIZONTAL) {
                    final BlockPos base = current.m_5484_(direction,
                            (int) standoff).m_7918_(0, y, 0);
                    if (!mob.m_9236_().m_151570_(base)
                            && mob.m_9236_().m_46805_(base)) {
                        final Vec3 point = Vec3.m_82539_(base);
                        final AABB local = driver.m_20191_()
                                .m_82383_(point.m_82546_(driver.m_20182_()));
                        // Walkers need ground just below; flyers and swimmers in
                        // usable water do not.
                        final boolean supported = flight
                                || (water && WaterDepth.canOccupy(driver, point))
                                || !mob.m_9236_().m_45756_(
                                driver, local.m_82386_(0, -0.2, 0));
                        if (mob.m_9236_().m_45756_(driver, local)
                                && supported
                                && reachFrom(mob, point.m_82546_(
                                        driver.m_20182_()), current)) {
                            candidates.add(point);
                        }
                    }
                }
            }
            // Nearest to the rider first, so the first point that is accepted is the closest one.
            candidates.sort(Comparator.comparingDouble(
                    mob.m_20182_()::m_82557_));
            for (final Vec3 candidate : candidates) {
                if (flight || water) {
                    return candidate;
                }
                // For walkers each candidate gets a path search in order; the first whose path
                // passes m_77403_ wins.
                final var path = driver.m_21573_()
                        .m_7864_(BlockPos.m_274446_(candidate), 0);
                if (path != null && path.m_77403_()) {
                    return candidate;
                }
            }
            return null;
        }
    }
}
