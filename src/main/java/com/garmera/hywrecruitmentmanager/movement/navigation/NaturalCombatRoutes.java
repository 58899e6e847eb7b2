/*
 * Chooses and installs combat chase routes for managed ground units while they pursue an attack
 * target. Each navigation request passes through requested(): a request with one destination near
 * the target either gets a straight two-node local path, when the mob's probe reports a clear
 * line, or starts an incremental HYW ground search, rate-limited by NEXT. The end-of-server-tick
 * handler advances pending searches, installs acceptable results, and re-requests, finishes or
 * cancels active routes. All per-mob state lives in the static maps below, and cancel() and the
 * server-stopped handler clear it together.
 */
package com.garmera.hywrecruitmentmanager.movement.navigation;

import com.garmera.hywrecruitmentmanager.abilities.NormalAttackPolicy;
import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.breaking.BreakThroughService;
import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.NativeMeleeGoalRange;
import com.garmera.hywrecruitmentmanager.combat.ai.RangedCombatMovement;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MageCasting;
import com.garmera.hywrecruitmentmanager.mixin.PathNavigationSpeedAccess;
import com.garmera.hywrecruitmentmanager.mixin.PathNavigationTargetAccess;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.unit.HyrmAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.pathing.GroupPathingManager;

/** Routes combat chases of managed ground units through HYW ground route searches. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class NaturalCombatRoutes {
    /**
     * A search in progress: target is the block the search aims for, time is the game time it
     * started (used for the 200-tick timeout), and victimPosition is where the target stood at
     * that moment.
     */
    private record Pending(BlockPos target, UUID targetEntity, HywGroundRoutes.Search search,
                           long time, Vec3 origin, Vec3 victimPosition) { }
    /**
     * A route handed to the mob's navigation; local marks a straight two-node path built without a
     * search.
     */
    private record Active(BlockPos target, UUID targetEntity, Path path, Vec3 origin,
                          boolean local, Vec3 victimPosition) { }

    /**
     * Held strongly so each open search stays reachable until closed; the tick loop,
     * finishApproach, cancel and stopped are the places that close and remove entries.
     */
    private static final Map<Mob, Pending> SEARCHES = new HashMap<>();
    /**
     * Earliest game time at which a new search may start for the mob.
     */
    private static final Map<Mob, Long> NEXT = new WeakHashMap<>();
    /**
     * Last target UUID seen by requested(); a change clears retry and probe state.
     */
    private static final Map<Mob, UUID> TARGETS = new WeakHashMap<>();
    private static final Map<Mob, Active> ACTIVE = new WeakHashMap<>();
    private static final Map<Mob, CombatPursuit.LocalProbe> PROBES = new WeakHashMap<>();
    /**
     * Reach result from the previous request, compared with the current one to detect the mob
     * leaving reach.
     */
    private static final Map<Mob, Boolean> IN_REACH = new WeakHashMap<>();
    /**
     * True only while install() runs, so requests raised by starting the path are ignored; reset
     * in a finally block.
     */
    private static boolean applying;

    private NaturalCombatRoutes() {
    }

    /**
     * Every listed condition must hold; an autonomous army carrier with added attack damage still
     * qualifies if it has an AI override, a native ranged attack or a NativeMeleeGoalRange goal.
     */
    public static boolean enabled(Mob mob) {
        return mob.m_9236_() instanceof ServerLevel
                && mob.m_6084_() && !mob.m_213877_() && !mob.m_21525_()
                && !mob.m_20159_() && !(mob instanceof BaseCombatEntity)
                && mob.m_21573_() instanceof GroundPathNavigation
                && !NavigationController.usesDirectFlight(mob)
                && !NavigationController.recoveringAirborneCombat(mob)
                && (!MountService.isArmyCarrier(mob)
                || !MountService.autonomous(mob)
                || NativeTemplateSettings.aiOverride(mob)
                || !HyrmAttributes.hasAddedAttackDamage(mob.m_6095_())
                || CombatReach.usesNativeRangedAttack(mob)
                || mob.f_21345_.m_148105_().stream()
                .anyMatch(goal -> goal.m_26015_() instanceof NativeMeleeGoalRange))
                && mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                && NativeTemplateSettings.behavior(mob).hywPathfinding()
                && GroupPathingManager.isEnabled();
    }

    /**
     * Adds to enabled() a live target and the absence of command control, ranged retreat and
     * combat travel locks.
     */
    private static boolean chasing(Mob mob) {
        return enabled(mob) && mob.m_5448_() != null && mob.m_5448_().m_6084_()
                && !NavigationController.isControlled(mob)
                && !RangedCombatMovement.retreating(mob)
                && !CombatService.locksNaturalTravel(mob);
    }

    /**
     * Whether this class supplies the route for a request with a single
     * destination close to the current attack target.
     */
    public static boolean supplies(Mob mob, Set<BlockPos> targets) {
        // The squared block distance must be at most 16, so the destination lies within 4 blocks
        // of the target's block; for example, 3 east and 1 up gives 9 + 1 = 10.
        return !applying && chasing(mob) && targets.size() == 1
                && targets.iterator().next()
                .m_123331_(mob.m_5448_().m_20183_()) <= 16.0;
    }

    /** The unfinished route installed for the current target, or null. */
    public static Path current(Mob mob) {
        // Yields the route only while it was built for the current target's UUID and is not yet
        // finished.
        Active active = ACTIVE.get(mob);
        return active != null && mob.m_5448_() != null
                && active.targetEntity.equals(mob.m_5448_().m_20148_())
                && !active.path.m_77392_() ? active.path : null;
    }

    public static boolean ownsPath(Mob mob, PathNavigation navigation) {
        Active active = ACTIVE.get(mob);
        if (active == null) {
            return false;
        }
        // Compares by identity, so the navigation passed in must be the mob's own and still hold
        // exactly the installed path.
        return chasing(mob) && mob.m_21573_() == navigation && active != null
                && navigation.m_26570_() == active.path
                && !active.path.m_77392_()
                && active.targetEntity.equals(mob.m_5448_().m_20148_());
    }

    /**
     * Requires a managed unit without AI override, chasing the same target the combat service
     * tracks, with normal attacks allowed.
     */
    public static boolean keepsNativeContact(Mob mob) {
        return mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                && !NativeTemplateSettings.aiOverride(mob)
                && chasing(mob) && CombatService.currentTarget(mob) == mob.m_5448_()
                && NormalAttackPolicy.enabled(mob)
                && !MageCasting.blocksNormalAttacks(mob)
                && !SkillRuntime.blocksNormalAttack(mob);
    }

    /**
     * Ignores requests made during install(), requests made while not chasing, and requests with
     * several destinations.
     */
    public static void requested(Mob mob, Set<BlockPos> targets) {
        if (applying || !chasing(mob) || targets.size() != 1) {
            return;
        }
        BlockPos destination = targets.iterator().next();
        if (destination.m_123331_(mob.m_5448_().m_20183_()) > 16.0) {
            return;
        }
        // A break-through route takes over this request; drop any ordinary combat route.
        if (BreakThroughService.naturalPath(mob, targets) != null) {
            cancel(mob);
            return;
        }
        UUID target = mob.m_5448_().m_20148_();
        // Map.put returns the previous UUID, so a first request (null) or a changed target resets
        // failure state, throttle and probe.
        if (!target.equals(TARGETS.put(mob, target))) {
            HywGroundRoutes.resetFailedRoute(mob);
            NEXT.remove(mob);
            PROBES.remove(mob);
        }

        long now = mob.m_9236_().m_46467_();
        boolean reachable = inReach(mob);
        // True only when the previous request was in reach and this one is not.
        boolean leftReach = Boolean.TRUE.equals(IN_REACH.put(mob, reachable))
                && !reachable;
        if (reachable) {
            finishApproach(mob);
            return;
        }
        // Leaving reach clears the throttle so a fresh search can start at once.
        if (leftReach) {
            NEXT.put(mob, now);
        }

        Vec3 liveTarget = mob.m_5448_().m_20182_();
        double separation = mob.m_20182_().m_82557_(liveTarget);
        CombatPursuit.LocalProbe probe = PROBES.computeIfAbsent(
                mob, ignored -> new CombatPursuit.LocalProbe());
        // A clear line makes any pending search pointless, so it is closed before the local path
        // is used.
        if (probe.clear(mob, liveTarget, now)) {
            Pending pending = SEARCHES.remove(mob);
            if (pending != null) {
                pending.search.close();
            }
            Active active = ACTIVE.get(mob);
            // The existing local path is reused only if it is still installed, unfinished and
            // aimed at this target and destination; otherwise it is rebuilt.
            if (active == null || !active.local
                    || !active.targetEntity.equals(target)
                    || mob.m_21573_().m_26570_() != active.path
                    || active.path.m_77392_()
                    || !active.target.equals(destination)) {
                if (mob.m_21133_(Attributes.f_22279_) > 0.0) {
                    CustomCommandSteering.wakeCommandedDormantMob(mob);
                }
                // Two walkable nodes, the mob's block and the destination, form a straight path.
                Path local = new Path(new ArrayList<>(List.of(
                        localNode(mob.m_20183_()), localNode(destination))),
                        destination, true);
                install(mob, local, destination, target, mob.m_20182_(), true,
                        liveTarget);
            }
            // Move control is aimed at the target's exact position each request, not at the block
            // centre.
            steerLocal(mob, liveTarget);
            return;
        }

        // A running search for the same target whose destination is within 16 blocks (256 squared)
        // is left to finish.
        Pending old = SEARCHES.get(mob);
        if (old != null && old.targetEntity.equals(target)
                && old.target.m_123331_(destination) <= 256.0) {
            return;
        }
        if (now < NEXT.getOrDefault(mob, 0L)) {
            return;
        }
        Active active = ACTIVE.get(mob);
        // A searched route is kept while the victim has moved less than the threshold for this
        // separation, the navigation still follows it and no continuation is needed.
        if (!leftReach && active != null && !active.local
                && active.targetEntity.equals(target)
                && active.victimPosition.m_82557_(liveTarget)
                <= CombatPursuit.movementThresholdSquared(separation)
                && mob.m_21573_().m_26570_() == active.path
                && !active.path.m_77392_()
                && !mob.m_21573_().m_26577_()
                && !NavigationController.needsContinuation(
                mob, active.path, active.origin)) {
            return;
        }
        if (old != null) {
            old.search.close();
        }
        if (mob.m_21133_(Attributes.f_22279_) > 0.0) {
            CustomCommandSteering.wakeCommandedDormantMob(mob);
        }

        // Search range is the distance to the target plus 24, clamped to 64..256; at 10 blocks,
        // ceil(10) + 24 = 34 becomes 64, and at 300 blocks 324 becomes 256.
        int range = Math.min(256, Math.max(64,
                (int) Math.ceil(mob.m_20270_(mob.m_5448_())) + 24));
        SEARCHES.put(mob, new Pending(destination.m_7949_(), mob.m_5448_().m_20148_(),
                HywGroundRoutes.begin(mob, destination, range), now, mob.m_20182_(),
                liveTarget));
        // The next search waits an interval derived from separation and the entity id.
        NEXT.put(mob, now + CombatPursuit.interval(separation, mob.m_19879_()));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // Iterates a copy because cancel(), requested() and finishApproach() remove entries from
        // ACTIVE.
        for (Mob mob : List.copyOf(ACTIVE.keySet())) {
            if (!chasing(mob)) {
                cancel(mob);
                continue;
            }
            if (!inReach(mob)) {
                requested(mob, Set.of(mob.m_5448_().m_20183_()));
                continue;
            }
            // Recording true here lets a later exit from reach count as leaving reach in
            // requested().
            IN_REACH.put(mob, true);
            finishApproach(mob);
        }

        var iterator = SEARCHES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Mob mob = entry.getKey();
            Pending pending = entry.getValue();
            long now = mob.m_9236_().m_46467_();
            // A search is dropped when chasing stops, the target changes, moves more than 16
            // blocks from the search target, or 200 ticks pass.
            if (!chasing(mob)
                    || !pending.targetEntity.equals(mob.m_5448_().m_20148_())
                    || pending.target.m_123331_(mob.m_5448_().m_20183_()) > 256.0
                    || now - pending.time > 200L) {
                pending.search.close();
                iterator.remove();
                continue;
            }
            pending.search.tick(now);
            if (pending.search.pending()) continue;

            Path result = pending.search.result();
            iterator.remove();
            // A result is installed only with at least two nodes while out of reach, and only if
            // its reach flag is set and the victim moved at most one block (squared distance 1),
            // or its last node is closer to the target than the mob is by more than 0.25 squared;
            // for example, mob at 100 and end node at 4 passes.
            if (result == null || result.m_77398_() < 2 || inReach(mob)
                    || !((result.m_77403_()
                    && !(pending.victimPosition.m_82557_(
                    mob.m_5448_().m_20182_()) > 1.0))
                    || !(result.m_77382_(mob, result.m_77398_() - 1)
                    .m_82557_(mob.m_5448_().m_20182_())
                    >= mob.m_20280_(mob.m_5448_()) - 0.25))) continue;
            install(mob, result, pending.target, pending.targetEntity,
                    pending.origin, false, pending.victimPosition);
        }
    }

    /**
     * NaN, zero or negative navigation speed falls back to 1.0.
     */
    private static double speed(Mob mob) {
        double speed = ((PathNavigationSpeedAccess) mob.m_21573_()).hyrm$speed();
        return Double.isFinite(speed) && speed > 0.0 ? speed : 1.0;
    }

    private static Node localNode(BlockPos pos) {
        Node node = new Node(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        node.f_77282_ = BlockPathTypes.WALKABLE;
        return node;
    }

    /**
     * install() records the route only when the navigation accepts it, storing the path the
     * navigation now holds so later identity checks match.
     */
    private static void install(
            Mob mob, Path path, BlockPos target, UUID targetId,
            Vec3 origin, boolean local, Vec3 victimPosition) {
        try {
            applying = true;
            NavigationController.alignPath(mob, path);
            ((PathNavigationTargetAccess) mob.m_21573_()).hyrm$setTargetPos(
                    path.m_77406_());
            if (mob.m_21573_().m_26536_(path, speed(mob))) {
                ACTIVE.put(mob, new Active(target, targetId, mob.m_21573_().m_26570_(),
                        origin, local, victimPosition));
            }
        } finally {
            applying = false;
        }
    }

    private static void steerLocal(Mob mob, Vec3 target) {
        mob.m_21566_().m_6849_(target.f_82479_, target.f_82480_, target.f_82481_,
                speed(mob));
    }

    /**
     * Needs both the native approach range and a line of sight from the mob's sensing.
     */
    private static boolean inReach(Mob mob) {
        return CombatReach.inNativeApproachRange(mob, mob.m_5448_())
                && mob.m_21574_().m_148306_(mob.m_5448_());
    }

    /**
     * Navigation is stopped only if it still follows this class's route, leaving another system's
     * path untouched.
     */
    private static void finishApproach(Mob mob) {
        Pending pending = SEARCHES.remove(mob);
        if (pending != null) {
            pending.search.close();
        }
        Active route = ACTIVE.remove(mob);
        if (route != null && mob.m_21573_().m_26570_() == route.path) {
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Starts or refreshes the combat route toward the current target.
     * Returns false when the mob is not chasing a target.
     */
    public static boolean pursue(Mob mob) {
        if (!chasing(mob)) return false;
        // A break-through route counts as pursuing without a combat request.
        if (BreakThroughService.natural(mob)) return true;
        requested(mob, Set.of(mob.m_5448_().m_20183_()));
        return true;
    }

    /**
     * Clears every per-mob entry, closes any open search and stops navigation only when it holds
     * the installed route.
     */
    public static void cancel(Mob mob) {
        HywGroundRoutes.resetFailedRoute(mob);
        TARGETS.remove(mob);
        NEXT.remove(mob);
        PROBES.remove(mob);
        IN_REACH.remove(mob);
        Pending pending = SEARCHES.remove(mob);
        if (pending != null) pending.search.close();
        Active active = ACTIVE.remove(mob);
        if (active != null && mob.m_21573_().m_26570_() == active.path) {
            mob.m_21573_().m_26573_();
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Searches are closed before the maps are cleared so none stays open after the server
        // stops.
        SEARCHES.values().forEach(p -> p.search.close());
        SEARCHES.clear(); NEXT.clear(); TARGETS.clear();
        ACTIVE.clear(); PROBES.clear(); IN_REACH.clear();
    }
}
