package com.garmera.hywrecruitmentmanager.combat.ai;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mixin.PathNavigationSpeedAccess;
import com.garmera.hywrecruitmentmanager.mixin.RetreatFallDamageAccess;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedDoorNavigation;
import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedGroundNodeEvaluator;
import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedIronPassages;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Stateful point-to-point navigation for fleeing. */
public final class RetreatNavigation {
    /**
     * Weak keys let unloaded mobs and levels be collected without an explicit clear.
     */
    private static final Map<Mob, Route> ROUTES = new WeakHashMap<>();
    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();
    /**
     * Marks the mob whose owned navigation tick is running on this thread.
     */
    private static final ThreadLocal<Mob> NAV_TICK = new ThreadLocal<>();

    private RetreatNavigation() {
    }

    public static boolean supported(Mob mob) {
        PathNavigation nav = mob.m_21573_();
        return nav instanceof GroundPathNavigation && !NavigationController.usesDirectFlight(mob)
                || nav instanceof WaterBoundPathNavigation || nav instanceof FlyingPathNavigation;
    }

    /** Whether the mob's current navigation is following this route's unfinished path. */
    public static boolean ownsPath(Mob mob, PathNavigation nav) {
        Route r = ROUTES.get(mob);
        return r != null && r.path != null && nav == mob.m_21573_()
                && nav.m_26570_() == r.path && !r.path.m_77392_();
    }

    public static boolean navigationInput(Mob mob) {
        return NAV_TICK.get() == mob && ownsPath(mob, mob.m_21573_());
    }

    /**
     * Execute one owned navigation tick. If a ground path skipped past its current waypoint without
     * reaching it, the waypoint is restored and set as the movement target again.
     */
    public static void tickNavigation(Mob mob, PathNavigation nav, Runnable tick) {
        if (!RangedCombatMovement.retreating(mob) || !ownsPath(mob, nav)) {
            tick.run();
            return;
        }
        Path path = nav.m_26570_();
        int index = path.m_77399_();
        Vec3 waypoint = point(mob, path, index);
        // Save the outer marker so a nested tick for another mob restores it, and remove the
        // marker when there was none so the thread-local does not keep holding the mob.
        Mob previous = NAV_TICK.get();
        NAV_TICK.set(mob);
        try {
            RangedCombatMovement.writeMovement(mob, tick);
            Vec3 delta = waypoint.m_82546_(mob.m_20182_());
            // Restore the skipped waypoint only if the index advanced past it while the mob is
            // still more than 0.15 blocks away horizontally (0.0225 squared) or more than 0.25
            // blocks away vertically.
            if (nav instanceof GroundPathNavigation && (nav.m_26570_() == path || nav.m_26570_() == null)
                    && path.m_77399_() > index
                    && (delta.m_165925_() > 0.0225 || Math.abs(delta.f_82480_) > 0.25)) {
                path.m_77393_(index);
                // If the tick dropped the path, re-issue it and record the navigation's current
                // path in the route, because ownsPath matches the path by identity.
                if (nav.m_26570_() != path) {
                    RangedCombatMovement.writeMovement(mob, () -> {
                        nav.m_26536_(path, speed(mob));
                        nav.m_26517_(speed(mob));
                    });
                    Route r = ROUTES.get(mob);
                    if (r != null) r.path = nav.m_26570_();
                }
                RangedCombatMovement.writeMovement(mob, () -> mob.m_21566_().m_6849_(
                        waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, speed(mob)));
            }
        } finally {
            if (previous == null) NAV_TICK.remove();
            else NAV_TICK.set(previous);
        }
    }


    public static void clear(Mob mob) {
        Route r = ROUTES.remove(mob);
        if (r == null) return;
        // Leave the path alone while NavigationController controls the mob.
        if (!NavigationController.isControlled(mob) && mob.m_21573_().m_26570_() == r.path) {
            RangedCombatMovement.writeMovement(mob, () -> mob.m_21573_().m_26573_());
        }
    }

    public static void reset() {
        ROUTES.clear();
        BUDGETS.clear();
    }

    public static int searches(Mob mob) {
        Route r = ROUTES.get(mob);
        return r == null ? 0 : r.searches;
    }

    public static Vec3 destination(Mob mob) {
        Route r = ROUTES.get(mob);
        return r == null ? null : r.endpoint;
    }

    public static Vec3 nextPoint(Mob mob) {
        Route r = ROUTES.get(mob);
        return r == null || !ownsPath(mob, mob.m_21573_()) ? null
                : point(mob, r.path, r.path.m_77399_());
    }

    private static Vec3 point(Mob mob, Path path, int index) {
        return ManagedGroundNodeEvaluator.movementPoint(mob, path, index);
    }

    public static void tick(Mob mob, LivingEntity target, boolean clockwise, long now) {
        Route r = ROUTES.computeIfAbsent(mob, ignored -> new Route());
        if (r.path != null) {
            boolean valid = ownsPath(mob, mob.m_21573_());
            if (valid) {
                Vec3 next = nextPoint(mob);
                // The route stays valid only while its endpoint is still farther from the target
                // than the mob is now, with a 0.05 margin on squared distance.
                valid = next != null && safePoint(mob, next)
                        && r.endpoint.m_82557_(target.m_20182_()) > mob.m_20280_(target) + 0.05;
                // Progress counts only after moving more than 0.2 blocks (0.04 squared), so
                // progressAt marks the last real movement.
                if (r.progress == null || r.progress.m_82557_(mob.m_20182_()) > 0.04) {
                    r.progress = mob.m_20182_();
                    r.progressAt = now;
                }
                // Abandon the route after 20 ticks without progress, 60 ticks in total, or after
                // 10 ticks once the target has moved 2 blocks (4.0 squared) from where it was at
                // planning.
                if (now - r.progressAt >= 20L || now - r.createdAt >= 60L
                        || now - r.createdAt >= 10L && r.threat.m_82557_(target.m_20182_()) >= 4.0) {
                    valid = false;
                }
            }
            if (valid) {
                RangedCombatMovement.writeMovement(mob,
                        () -> mob.m_21573_().m_26517_(speed(mob)));
                return;
            }
            boolean finished = r.path.m_77392_();
            stop(mob, r);
            // A finished path may replan this tick, while an abandoned one waits 2 ticks; Math.max
            // keeps any later deadline already set.
            r.nextPlan = finished ? Math.max(r.nextPlan, now) : Math.max(r.nextPlan, now + 2L);
        }
        // Ground-navigating mobs plan only while m_20096_ holds.
        if (now < r.nextPlan || !mob.m_20096_() && mob.m_21573_() instanceof GroundPathNavigation)
            return;
        Budget budget = BUDGETS.computeIfAbsent((ServerLevel) mob.m_9236_(), ignored -> new Budget());
        if (!budget.grant(mob, now)) return;
        long started = System.nanoTime();
        try {
            plan(mob, target, clockwise, r, now);
        } finally {
            // Planning time is charged even if plan throws.
            budget.elapsed += System.nanoTime() - started;
        }
    }

    private static double speed(Mob mob) {
        return NativeTemplateSettings.behavior(mob)
                .extensions().retreatSpeedMultiplier();
    }

    private static void stop(Mob mob, Route r) {
        if (mob.m_21573_().m_26570_() == r.path) {
            RangedCombatMovement.writeMovement(mob, () -> mob.m_21573_().m_26573_());
        }
        r.path = null;
        r.endpoint = null;
    }

    public static void invalidate(Mob mob) {
        Route r = ROUTES.get(mob);
        if (r != null) {
            stop(mob, r);
            r.nextPlan = mob.m_9236_().m_46467_() + 5L;
        }
    }

    private static void plan(Mob mob, LivingEntity target, boolean clockwise, Route r, long now) {
        Vec3 away = mob.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1);
        if (away.m_82556_() < 1.0E-4) {
            // Roughly 137.5 degrees per id spreads the fallback direction when the mob and target
            // share a position.
            double angle = mob.m_19879_() * 2.399963229728653D;
            away = new Vec3(Math.cos(angle), 0, Math.sin(angle));
        } else away = away.m_82541_();
        PathNavigation nav = mob.m_21573_();
        float previous = ((PathNavigationSpeedAccess) nav).hyrm$visitedMultiplier();
        double range = mob.m_21051_(Attributes.f_22277_) == null
                ? 16.0 : mob.m_21133_(Attributes.f_22277_);
        // Scale the visited multiplier by 128 / max(16, range * 16), never above its current
        // value; a range of 16 gives 0.5. It is restored in the finally block.
        float limited = (float) Math.min(previous,
                128.0 / Math.max(16.0, range * 16.0));
        Set<BlockPos> seen = new HashSet<>();
        int attempts = 0;
        double side = clockwise ? 1.0 : -1.0;
        try {
            nav.m_26529_(limited);
            // Try 2 blocks before 4, straight away first, then 45 and 90 degrees, checking the
            // side given by clockwise before the other side.
            for (double radius : new double[] {2.0, 4.0}) {
                for (double angle : new double[] {0.0, 45.0 * side, -45.0 * side,
                        90.0 * side, -90.0 * side}) {
                    double radians = Math.toRadians(angle);
                    // Rotates the away vector by the angle in the XZ plane.
                    Vec3 direction = new Vec3(away.f_82479_ * Math.cos(radians)
                            - away.f_82481_ * Math.sin(radians), 0, away.f_82479_ * Math.sin(radians)
                            + away.f_82481_ * Math.cos(radians));
                    Vec3 candidate = mob.m_20182_().m_82549_(direction.m_82490_(radius));
                    BlockPos node = BlockPos.m_274446_(candidate);
                    // Check the same level and one block up first, then drops down to 6, then
                    // higher climbs; the next line skips drops beyond maximumDrop and climbs
                    // taller than the radius.
                    for (int dy : new int[] {0, 1, -1, -2, -3, -4, -5, -6, 2, 3, 4}) {
                        if (dy < -maximumDrop(mob) || dy > radius) continue;
                        BlockPos goal = node.m_7918_(0, dy, 0);
                        // Different angles and radii can land on the same block, so each goal is
                        // evaluated once.
                        if (!seen.add(goal)) continue;
                        Vec3 feet = nav instanceof GroundPathNavigation
                                ? new Vec3(goal.m_123341_() + 0.5,
                                        ManagedGroundNodeEvaluator.routeFloor(mob, goal),
                                        goal.m_123343_() + 0.5)
                                : Vec3.m_82539_(goal);
                        if (nav instanceof GroundPathNavigation
                                && !safeDrop(mob, mob.m_20186_(), feet.f_82480_)) continue;
                        if (feet.m_82557_(target.m_20182_()) <= mob.m_20280_(target) + 0.1) continue;
                        if (!safePoint(mob, feet)) continue;
                        // At most 3 path searches per plan. A fourth candidate defers the next
                        // plan by 8 to 12 ticks, staggered by id; floorMod keeps the offset
                        // non-negative for negative ids.
                        if (attempts++ >= 3) {
                            r.nextPlan = now + 8L + Math.floorMod(mob.m_19879_(), 5);
                            return;
                        }
                        r.searches++;
                        Path[] result = new Path[1];
                        RangedCombatMovement.writeMovement(mob,
                                () -> result[0] = shortPath(mob, goal));
                        Path path = result[0];
                        if (!validPath(mob, target, path)) continue;
                        // Start at the last node within 0.5 blocks (0.25 squared) of the mob, so
                        // it does not walk back to a node it already stands on.
                        int closest = path.m_77399_();
                        for (int i = closest; i < path.m_77398_(); i++) {
                            if (point(mob, path, i).m_82557_(mob.m_20182_()) < 0.25) closest = i;
                        }
                        path.m_77393_(closest);
                        boolean[] accepted = new boolean[] {false};
                        RangedCombatMovement.writeMovement(mob, () -> {
                            accepted[0] = nav.m_26536_(path, speed(mob));
                            if (accepted[0]) nav.m_26517_(speed(mob));
                        });
                        if (!accepted[0]) continue;
                        r.path = nav.m_26570_();
                        r.endpoint = point(mob, r.path, r.path.m_77398_() - 1);
                        r.threat = target.m_20182_();
                        r.progress = mob.m_20182_();
                        r.progressAt = now;
                        r.createdAt = now;
                        r.nextPlan = now + 5L;
                        return;
                    }
                }
            }
            r.nextPlan = now + 8L + Math.floorMod(mob.m_19879_(), 5);
        } finally {
            nav.m_26529_(previous);
        }
    }

    private static Path shortPath(Mob mob, BlockPos goal) {
        PathNavigation nav = mob.m_21573_();
        if (!(nav instanceof GroundPathNavigation) || NavigationController.usesDirectFlight(mob)) {
            return nav.m_148218_(goal, 0, 8);
        }
        ManagedGroundNodeEvaluator evaluator = new ManagedGroundNodeEvaluator();
        NodeEvaluator source = nav.m_26575_();
        evaluator.m_77358_(source != null && source.m_77361_());
        boolean doors = ManagedDoorNavigation.canOpenPassages(mob);
        evaluator.m_77355_(doors);
        evaluator.m_77351_(doors || source != null && source.m_77357_());
        BlockPos origin = mob.m_20183_();
        // The region spans 12 blocks horizontally and 6 vertically around the mob. This covers any
        // goal from plan, which lies at most 4 blocks out and within its dy range.
        PathNavigationRegion region = new PathNavigationRegion(mob.m_9236_(),
                origin.m_7918_(-12, -6, -12), origin.m_7918_(12, 6, 12));
        return ManagedIronPassages.search(mob, () -> new PathFinder(evaluator, 128)
                .m_77427_(region, mob, Set.of(goal), 8f, 0, 1f));
    }

    private static boolean validPath(Mob mob, LivingEntity target, Path path) {
        // Only paths of 2 to 16 nodes are accepted.
        if (path == null || !path.m_77403_() || path.m_77398_() < 2 || path.m_77398_() > 16) {
            return false;
        }
        // Every node must stay at least max(1, current distance - 0.75) from the target; at
        // distance 5 that is 4.25.
        double minThreat = Math.max(1.0, mob.m_20270_(target) - 0.75);
        double length = 0.0;
        Vec3 previous = mob.m_20182_();
        for (int i = 0; i < path.m_77398_(); i++) {
            Vec3 p = point(mob, path, i);
            if (!safePoint(mob, p)
                    || p.m_82557_(target.m_20182_()) < minThreat * minThreat
                    || mob.m_21573_() instanceof GroundPathNavigation
                            && !safeDrop(mob, previous.f_82480_, p.f_82480_)) {
                return false;
            }
            length += p.m_82554_(previous);
            previous = p;
            // Total walked length is capped at 12 blocks.
            if (length > 12.0) return false;
        }
        // The final node must end farther from the target than the mob is now.
        return previous.m_82557_(target.m_20182_()) > mob.m_20280_(target) + 0.1;
    }

    private static int maximumDrop(Mob mob) {
        // Clamped to 0..6 blocks.
        return Math.max(0, Math.min(6, mob.m_6056_()));
    }

    private static boolean safeDrop(Mob mob, double from, double to) {
        double drop = Math.max(0, from - to);
        // The drop may exceed the limit only by 1e-3, and the damage check adds the mob's current
        // f_19789_ value, so it must yield no damage.
        return drop <= maximumDrop(mob) + 1.0E-3 && ((RetreatFallDamageAccess) mob)
                .hyrm$retreatFallDamage((float) (drop + Math.max(0f, mob.f_19789_)), 1f) <= 0;
    }

    static boolean safeStepSupport(Mob mob, Vec3 feet) {
        // Probe the centre and four corners, inset 0.08 from half the mob's width.
        double inset = Math.max(0, mob.m_20205_() * 0.5 - 0.08);
        for (int i = 0; i < 5; i++) {
            double x = feet.f_82479_ + (i == 0 ? 0 : i == 1 || i == 2 ? -inset : inset);
            double z = feet.f_82481_ + (i == 0 ? 0 : i == 1 || i == 3 ? -inset : inset);
            Vec3 top = new Vec3(x, feet.f_82480_ + 1e-3, z);
            // Cast from just above the feet down to the deepest allowed drop.
            Vec3 bottom = new Vec3(x, feet.f_82480_ - maximumDrop(mob) - 0.01, z);
            BlockHitResult hit = mob.m_9236_().m_45547_(new ClipContext(top, bottom,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            // Each probe must land on the top face of a colliding block within a safe drop.
            if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_() != Direction.UP
                    || !safeDrop(mob, feet.f_82480_, hit.m_82450_().f_82480_)) return false;
            BlockPos pos = new BlockPos(Mth.m_14107_(x),
                    Mth.m_14165_(hit.m_82450_().f_82480_ - 1e-3), Mth.m_14107_(z));
            if (!mob.m_9236_().m_46805_(pos) || !mob.m_9236_().m_6425_(pos).m_76178_()
                    || !mob.m_9236_().m_6425_(pos.m_7495_()).m_76178_()) return false;
            BlockPathTypes type = WalkNodeEvaluator.m_77604_(mob.m_9236_(), pos.m_122032_());
            if ((type != BlockPathTypes.OPEN && type != BlockPathTypes.WALKABLE)
                    || mob.m_21439_(type) != 0.0F) return false;
        }
        return true;
    }

    static boolean safePoint(Mob mob, Vec3 feet) {
        boolean ground = mob.m_21573_() instanceof GroundPathNavigation
                && !NavigationController.usesDirectFlight(mob);
        BlockPos pos = ground
                ? new BlockPos(Mth.m_14107_(feet.f_82479_), Mth.m_14165_(feet.f_82480_ - 1e-3),
                        Mth.m_14107_(feet.f_82481_))
                : BlockPos.m_274446_(feet);
        AABB box = mob.m_20191_().m_82383_(feet.m_82546_(mob.m_20182_())).m_82406_(0.005);
        if (!mob.m_9236_().m_46805_(pos) || !mob.m_9236_().m_6857_().m_61935_(box)
                || mob.m_9236_().m_186434_(mob, box).iterator().hasNext()
                || MountService.isControlledMount(mob)
                        && !MountService.clearTravel(mob, feet)) return false;
        if (mob.m_21573_() instanceof WaterBoundPathNavigation) {
            return mob.m_9236_().m_6425_(pos).m_205070_(FluidTags.f_13131_);
        }
        if (!(mob.m_21573_() instanceof GroundPathNavigation)
                || NavigationController.usesDirectFlight(mob)) return true;
        // A thin slab from 0.2 below the feet up to the feet must collide with something, so the
        // point has support under it.
        AABB sole = new AABB(box.f_82288_, feet.f_82480_ - 0.2, box.f_82290_, box.f_82291_,
                feet.f_82480_ + 1e-3, box.f_82293_);
        if (!mob.m_9236_().m_186434_(mob, sole).iterator().hasNext()
                || !safeStepSupport(mob, feet)
                || !mob.m_9236_().m_6425_(pos).m_76178_()
                || !mob.m_9236_().m_6425_(pos.m_7495_()).m_76178_()) return false;
        BlockPathTypes type = WalkNodeEvaluator.m_77604_(mob.m_9236_(), pos.m_122032_());
        return (type == BlockPathTypes.OPEN
                || type == BlockPathTypes.WALKABLE)
                && mob.m_21439_(type) == 0.0F;
    }

    private static final class Route {
        Path path;
        Vec3 endpoint;
        Vec3 threat;
        Vec3 progress;
        long nextPlan, createdAt, progressAt;
        int searches;
    }

    private record Waiting(UUID id, WeakReference<Mob> mob) {
    }

    private static final class Budget {
        long tick = Long.MIN_VALUE, elapsed;
        int remaining;
        final ArrayDeque<Waiting> queue = new ArrayDeque<>();
        final Set<UUID> queued = new HashSet<>();

        /** Grants path searches in queue order, limited per tick by count and elapsed time. */
        boolean grant(Mob actor, long now) {
            // Each tick the level allows 4 searches and 1.5 ms of measured planning time.
            if (tick != now) {
                tick = now;
                remaining = 4;
                elapsed = 0L;
            }
            // The queued set keeps one entry per mob id.
            if (queued.add(actor.m_20148_())) {
                queue.addLast(new Waiting(actor.m_20148_(), new WeakReference<>(actor)));
            }
            // Drop stale heads so a gone or no-longer-retreating mob cannot block the queue.
            while (!queue.isEmpty()) {
                Waiting first = queue.peekFirst();
                Mob mob = first.mob.get();
                if (mob == null || !mob.m_6084_() || mob.m_213877_()
                        || !RangedCombatMovement.retreating(mob)) {
                    queued.remove(queue.removeFirst().id);
                } else {
                    break;
                }
            }
            // Only the queue head is granted, so mobs are served in arrival order. Time is checked
            // before a search, so one search may overrun the limit.
            if (remaining <= 0 || elapsed >= 1_500_000L
                    || queue.isEmpty() || !queue.peekFirst().id.equals(actor.m_20148_())) {
                return false;
            }
            queued.remove(queue.removeFirst().id);
            remaining--;
            return true;
        }
    }
}
