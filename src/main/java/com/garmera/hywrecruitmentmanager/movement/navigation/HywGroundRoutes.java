/*
 * Mobs find ground paths through incremental searches that share a per-world work budget each tick
 * and can splice into routes other mobs already computed toward the same target. A caller gets a
 * Search from begin, calls tick every game tick while pending() is true, then reads result().
 * Budget.advance takes turns through the waiting searches, charging each one its weight per unit
 * of work, and holds back shared followers near an anchor search for the same profile and target.
 * Finished routes enter a per-world WorldCache indexed by node position, so a later search stops
 * once it expands a cached node. blockChanged marks affected cached routes for revalidation and
 * expires remembered failures, and repeated failures per mob are backed off.
 */
package com.garmera.hywrecruitmentmanager.movement.navigation;

import com.garmera.hywrecruitmentmanager.breaking.BreakThroughService;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PowderSnowBlock;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.navigation.VerticalTraversalHelper;
import ydmsama.hundred_years_war.main.entity.pathing.GroupPathfinder;
import ydmsama.hundred_years_war.main.entity.pathing.PathSurfaceSupport;

/** Ground pathfinding with a per-world work budget and a shared cache of compatible routes. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class HywGroundRoutes {
    /**
     * MAX_NODES caps expansions for an ordinary search; WorldCache evicts its oldest routes while
     * it holds more than MAX_ROUTES routes or more than MAX_CACHED_NODES nodes in total.
     */
    private static final int MAX_NODES = 60_000, MAX_ROUTES = 128, MAX_CACHED_NODES = 24_000;
    /**
     * Weak keys let an unloaded level be collected along with its cache and budget; stopped() also
     * clears both maps.
     */
    private static final Map<ServerLevel, WorldCache> CACHES = new WeakHashMap<>();
    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();
    /**
     * Set on this thread only while a search runs its fallback attempt with the unsafe flag, so
     * code reached from inside that search can ask unsafeSearch(mob).
     */
    private static final ThreadLocal<Mob> UNSAFE_SEARCH = new ThreadLocal<>();
    public static boolean unsafeSearch(Mob mob) { return UNSAFE_SEARCH.get() == mob; }
    /**
     * Base work units per world per tick before the config multiplier; a multiplier of 1.5 gives
     * round(3072.0) = 3072.
     */
    private static final int PER_WORLD_TICK = 2048;
    private static int workBudget(int base) {
        return (int) Math.round(base * HyrmConfig.PATHFINDING_WORK_MULTIPLIER.get());
    }
    private HywGroundRoutes() {}

    /**
     * Sharing is on by default, so the search may both merge into cached routes and add its own.
     */
    public static Search begin(Mob mob, BlockPos target, int range) {
        return begin(mob, target, range, true);
    }

    public static Search begin(Mob mob, BlockPos target, int range, boolean shared) {
        // The block target becomes a Vec3 so every overload ends in the same constructor.
        return begin(mob, Vec3.m_82539_(target), range, shared);
    }

    /** Starts a budgeted search towards the given feet position. */
    public static Search begin(Mob mob, Vec3 feet, int range, boolean shared) {
        // The result may already be closed when the mob's last failure for the same request is
        // still backing off; pending() is then false and result() null.
        return new Search(mob, feet, range, shared);
    }

    /**
     * Forgets the mob's backoff so its next begin is not suppressed; does nothing when no budget
     * exists yet for the level.
     */
    public static void resetFailedRoute(Mob mob) {
        if (mob.m_9236_() instanceof ServerLevel level) {
            Budget budget = BUDGETS.get(level);
            if (budget != null) budget.failures.remove(mob);
        }
    }

    /**
     * A change in any field, such as the start block or the range, makes a different request,
     * which drops the stored backoff instead of extending it.
     */
    private record FailureKey(Profile profile, BlockPos target, BlockPos origin, int range, boolean shared,
            boolean safeFall, boolean unsafeFallback) {}
    /**
     * revision is the terrain revision when the search failed, used to ask which block changes
     * came after it; retryAt is the first tick at which a retry is allowed.
     */
    private record FailedRoute(FailureKey key, long revision, long failedAt, long retryAt, int streak) {}
    private record TerrainChange(long revision, BlockPos pos) {}

    private record SearchBounds(BlockPos min, BlockPos max) {
        /**
         * Pads the box spanning origin and goal on every side and clamps Y to the level's lower
         * and upper limits.
         */
        static SearchBounds around(ServerLevel level, BlockPos origin, BlockPos goal, int range, int padding) {
            BlockPos minimum = new BlockPos(Math.min(origin.m_123341_(), goal.m_123341_()) - padding,
                    Math.max(level.m_141937_(), Math.min(origin.m_123342_(), goal.m_123342_()) - padding),
                    Math.min(origin.m_123343_(), goal.m_123343_()) - padding);
            BlockPos maximum = new BlockPos(Math.max(origin.m_123341_(), goal.m_123341_()) + padding,
                    Math.min(level.m_151558_() - 1, Math.max(origin.m_123342_(), goal.m_123342_()) + padding),
                    Math.max(origin.m_123343_(), goal.m_123343_()) + padding);
            long width = (long) maximum.m_123341_() - minimum.m_123341_() + 1, height = (long) maximum.m_123342_() - minimum.m_123342_() + 1,
                    depth = (long) maximum.m_123343_() - minimum.m_123343_() + 1;
            // 100,663,296 equals 512 * 384 * 512, so the box is kept when it fits those extents.
            if (width <= 512 && depth <= 512 && height > 0 && height <= 384 && width * height * depth <= 100_663_296)
                return new SearchBounds(minimum, maximum);
            // A box that is too large falls back to one centred on the origin alone, so the goal
            // can end up outside it; range 40 gives 48 horizontally and 48 vertically, range 300
            // gives 256 and 96.
            int horizontal = Math.min(256, Math.max(16, range + 8)), vertical = Math.min(96, horizontal);
            return new SearchBounds(new BlockPos(origin.m_123341_() - horizontal, Math.max(level.m_141937_(), origin.m_123342_() - vertical),
                    origin.m_123343_() - horizontal), new BlockPos(origin.m_123341_() + horizontal,
                    Math.min(level.m_151558_() - 1, origin.m_123342_() + vertical), origin.m_123343_() + horizontal));
        }
    }

    /**
     * Per-world scheduler state: work left this tick, wall time spent, the waiting queue, one
     * anchor search per route key, per-mob failure memory and a log of recent block changes.
     */
    private static final class Budget {
        long tick = Long.MIN_VALUE;
        int remaining;
        long elapsedNanos;
        long terrainRevision;
        /**
         * Set whenever the queue changes or a new tick starts; while false, advance returns at
         * once, so many searches calling tick in the same game tick do not repeat the pass.
         */
        boolean changed = true;
        final ArrayDeque<Search> waiting = new ArrayDeque<>();
        final Map<RouteKey, Search> anchors = new HashMap<>();
        final Map<Mob, FailedRoute> failures = new WeakHashMap<>();
        final ArrayDeque<TerrainChange> terrainChanges = new ArrayDeque<>();

        /**
         * Each change gets the next revision, and only the newest 256 are kept.
         */
        void blockChanged(BlockPos pos) {
            terrainChanges.addLast(new TerrainChange(++terrainRevision, pos.m_7949_()));
            if (terrainChanges.size() > 256) terrainChanges.removeFirst();
        }

        /**
         * Reports whether a block changed near the failed search's origin after it failed, using
         * the same box as the fallback SearchBounds.
         */
        boolean terrainChanged(FailedRoute failure) {
            if (terrainRevision == failure.revision) return false;
            // A gap larger than the log means entries were dropped, so a nearby change is assumed;
            // revision 10 against current 300 with 256 logged entries returns true.
            if (terrainRevision - failure.revision > terrainChanges.size()) return true;
            int horizontal = Math.min(256, Math.max(16, failure.key.range + 8)), vertical = Math.min(96, horizontal);
            BlockPos origin = failure.key.origin;
            // Walks from newest to oldest and stops at the first change that is not newer than the
            // failure.
            for (Iterator<TerrainChange> iterator = terrainChanges.descendingIterator(); iterator.hasNext();) {
                TerrainChange change = iterator.next();
                if (change.revision <= failure.revision) break;
                BlockPos pos = change.pos;
                if (Math.abs(pos.m_123341_() - origin.m_123341_()) <= horizontal && Math.abs(pos.m_123343_() - origin.m_123343_()) <= horizontal
                        && Math.abs(pos.m_123342_() - origin.m_123342_()) <= vertical) return true;
            }
            return false;
        }

        /**
         * True while the mob must still wait. The record is dropped, and the search allowed, when
         * the key differs, the clock went backwards, more than 200 ticks passed or nearby terrain
         * changed.
         */
        boolean suppress(Mob mob, FailureKey key, long now) {
            FailedRoute failure = failures.get(mob);
            if (failure == null) return false;
            if (!failure.key.equals(key) || now < failure.failedAt || now - failure.failedAt > 200 || terrainChanged(failure)) {
                failures.remove(mob);
                return false;
            }
            return now < failure.retryAt;
        }

        void failed(Mob mob, FailureKey key, long now) {
            FailedRoute previous = failures.get(mob);
            // The streak grows only for the same key, no nearby terrain change and a failure
            // within 200 ticks, and stops at 3; the retry delay 20 << (streak - 1) is then 20, 40
            // or 80 ticks.
            int streak = previous != null && previous.key.equals(key) && !terrainChanged(previous)
                    && now - previous.failedAt <= 200 ? Math.min(3, previous.streak + 1) : 1;
            failures.put(mob, new FailedRoute(key, terrainRevision, now, now + (20L << (streak - 1)), streak));
        }

        void advance(long now) {
            // The first call in a new tick refills the work budget, clears the time spent and
            // forces one pass.
            if (tick != now) { tick = now; remaining = workBudget(PER_WORLD_TICK); elapsedNanos = 0; changed = true; }
            if (!changed) return;
            // The config time limit is in milliseconds; 2.5 becomes 2,500,000 ns, shared by every
            // call in the same tick.
            long timeLimit = (long) (HyrmConfig.PATHFINDING_TIME_BUDGET_MS.get() * 1_000_000.0D);
            if (elapsedNanos >= timeLimit) return;
            long started = System.nanoTime();
            ArrayDeque<Search> deferred = new ArrayDeque<>();
            try {
                // Elects anchors among shared searches that have not built a region yet. A live,
                // pending anchor is replaced only when it has not started, is within the 1,600
                // distance threshold of this mob, and this mob is nearer its target, so among
                // nearby unstarted searches the one closest to the target leads.
                for (Search search : waiting) if (search.shared && search.region == null && search.pending
                        && !search.closed && search.available()) {
                    RouteKey key = new RouteKey(search.profile, search.target);
                    Search current = anchors.get(key);
                    if (current != null && current.available() && !current.closed && current.pending && (current.region != null
                            || (search.mob.m_20280_(current.mob) >= 1_600.0D
                            || search.mob.m_20183_().m_123331_(search.target) >= current.mob.m_20183_().m_123331_(current.target))))
                        continue;
                    anchors.put(key, search);
                }
                // round starts at the queue length, giving each search one turn; it is raised
                // after useful work so the loop goes on while budget, queue entries and time
                // remain.
                for (int round = waiting.size(); remaining > 0 && round-- > 0 && !waiting.isEmpty()
                        && elapsedNanos + System.nanoTime() - started < timeLimit;) {
                    Search search = waiting.removeFirst();
                    if (!search.pending || search.closed) continue;
                    // A mob that died, was removed or left this level ends its search here.
                    if (!search.available()) { search.close(); continue; }
                    Search anchor = anchors.get(new RouteKey(search.profile, search.target));
                    // An anchor whose mob is gone is closed, which also removes it from anchors.
                    if (anchor != null && !anchor.available()) { anchor.close(); anchor = null; }
                    // A nearby shared follower of a live anchor waits in deferred until the cache
                    // holds a usable route for it, so it can merge instead of searching the same
                    // ground.
                    if (search.shared && search.region == null && anchor != null && anchor != search && anchor.pending
                            && !anchor.closed && anchor.mob.m_20280_(search.mob) < 1_600.0D) {
                        WorldCache existing = CACHES.get(search.level);
                        if (existing == null || !existing.hasReusable(search.profile, search.target, search.level, search.mob)) {
                            deferred.addLast(search);
                            continue;
                        }
                    }
                    // Up to 4 steps, each costing weight; with 10 units left and weight 4,
                    // allowance is 2 and 8 units are spent. A weight above the remaining budget
                    // gives 0, and the search just requeues.
                    int allowance = Math.min(4, remaining / search.weight);
                    if (allowance > 0) {
                        remaining -= allowance * search.weight;
                        search.advance(allowance);
                        // A finished search has usually cached its route, so deferred followers go
                        // back on the queue at once to try merging.
                        if (!search.pending && !deferred.isEmpty()) {
                            for (Search followingSearch : deferred) if (followingSearch.pending && !followingSearch.closed) waiting.addLast(followingSearch);
                            deferred.clear();
                        }
                        round = Math.max(round, waiting.size() + 1);
                    }
                    if (search.pending && !search.closed) waiting.addLast(search);
                }
            } finally {
                // Deferred searches are requeued even if a step threw, and changed is cleared so
                // further calls this tick return early until the queue changes.
                for (Search search : deferred) if (search.pending && !search.closed) waiting.addLast(search);
                elapsedNanos += System.nanoTime() - started;
                changed = false;
            }
        }
    }

    /**
     * One mob's request. Its finder is built lazily on the first turn and rebuilt after a padding
     * increase or an unsafe retry; close is idempotent and leaves the queue and anchor table.
     */
    public static final class Search implements AutoCloseable {
        private final Mob mob; private final ServerLevel level; private BlockPos target; private Profile profile;
        private NodeEvaluator evaluator; private PathNavigationRegion region; private WorldCache cache;
        private final Vec3 feet; private final int range, weight; private final FailureKey failureKey;
        private final Budget budget; private final boolean shared; private RouteKey anchorKey;
        private CachedRoute reusable; private GroupPathfinder finder; private Path path; private Path safeResult; private boolean unsafeAttempt;
        /**
         * Padding starts at 64 blocks and can double once, to 128, when a search fails after
         * touching the edge of its box.
         */
        private int searchPadding = 64; private int expandedInView; private int nodeLimit;
        private boolean invalidGoal; private BlockPos surfaceGoal;
        private boolean reachedSurface, touchedViewBoundary, pending = true, closed;

        private Search(Mob mob, Vec3 feet, int range, boolean shared) {
            this.mob = mob; level = (ServerLevel) mob.m_9236_(); this.feet = feet; this.shared = shared; this.range = range;
            int footprint = Math.max(1, Mth.m_14143_(mob.m_20205_() + 1.0F));
            // Cost per unit of work grows with footprint squared times the height value, halved
            // and clamped to 1..16; footprint 2 and height value 3 give 2 * 2 * 3 / 2 = 6.
            weight = (int) Math.min(16L, Math.max(1L, (long) footprint * footprint * Mth.m_14167_(mob.m_20206_()) / 2L));
            budget = BUDGETS.computeIfAbsent(level, ignored -> new Budget());
            // Profile and target are first estimates from the mob's current navigation; initialize
            // recomputes both against the new region and re-registers the anchor.
            profile = profile(mob, mob.m_21573_().m_26575_()); target = ManagedGroundNodeEvaluator.destinationNode(level, mob, feet);
            EntityBehavior behavior = NativeTemplateSettings.behavior(mob);
            // The origin is the mob's block now, and a failure is later recorded only if the mob
            // is still on it.
            failureKey = new FailureKey(profile, target, mob.m_20183_().m_7949_(), range, shared, behavior.safeFallPathfinding(), behavior.unsafePathFallback());
            // A suppressed request is born closed and never enqueued.
            if (budget.suppress(mob, failureKey, level.m_46467_())) { pending = false; closed = true; return; }
            registerAnchor(); budget.waiting.addLast(this); budget.changed = true;
        }

        /**
         * Moves the anchor entry to the current key; putIfAbsent keeps an existing anchor, and the
         * two-argument remove only drops the entry if it still points here.
         */
        private void registerAnchor() {
            if (!shared) return;
            if (anchorKey != null) budget.anchors.remove(anchorKey, this);
            anchorKey = new RouteKey(profile, target);
            budget.anchors.putIfAbsent(anchorKey, this);
        }

        private boolean initialize() {
            if (!available()) { close(); return false; }
            // The box is rebuilt each time so a doubled searchPadding takes effect, and the
            // boundary counters restart for the new view.
            BlockPos center = mob.m_20183_(); var bounds = SearchBounds.around(level, center, target, range, searchPadding);
            expandedInView = 0; touchedViewBoundary = false;
            region = new PathNavigationRegion(level, bounds.min, bounds.max);
            NodeEvaluator evaluator = new ManagedGroundNodeEvaluator(); this.evaluator = evaluator; var existing = mob.m_21573_().m_26575_();
            // Path-through-door permission is on if the mob's own evaluator already had it or the
            // mob can open passages.
            evaluator.m_77358_(floats(mob, existing)); evaluator.m_77351_((existing != null && existing.m_77357_()) || ManagedDoorNavigation.canOpenPassages(mob));
            evaluator.m_77355_(ManagedDoorNavigation.canOpenPassages(mob)); evaluator.m_6028_(region, mob);
            profile = profile(mob, evaluator); target = ManagedGroundNodeEvaluator.destinationNode(region, mob, feet); registerAnchor();
            // Pruning here lets the intersection lookups below see only live routes.
            Node start = evaluator.m_7171_(); cache = CACHES.computeIfAbsent(level, ignored -> new WorldCache()); cache.prune(level, level.m_46467_());
            if (start == null) { close(); return false; }
            var goalType = evaluator.m_7209_(region, target.m_123341_(), target.m_123342_(), target.m_123343_(), mob);
            BlockPos below = target.m_7495_(); surfaceGoal = null; reachedSurface = false;
            // If the block below the target gives partial centre support at the feet height
            // (within 0.001) and is walkable, reaching that block counts as arrival.
            if (PathSurfaceSupport.hasPartialCenterSupport(region, below) && Math.abs(ManagedGroundNodeEvaluator.routeFloor(mob, below) - feet.f_82480_) < 0.001) {
                var belowType = evaluator.m_7209_(region, below.m_123341_(), below.m_123342_(), below.m_123343_(), mob);
                if (belowType == BlockPathTypes.WALKABLE) surfaceGoal = below;
            }
            // An open cell counts as an air goal unless it is a ladder cell or a passable ladder
            // entry for the mob's height.
            boolean airGoal = goalType == BlockPathTypes.OPEN && !VerticalTraversalHelper.isLadderTraversalCell(region, target)
                    && !VerticalTraversalHelper.isPassableLadderEntry(region, target, Mth.m_14167_(mob.m_20206_()));
            // Only a blocked or air goal inside the box is invalid; such a search gets 8,192 nodes
            // instead of 60,000 and never grows its box.
            invalidGoal = bounds.min.m_123341_() <= target.m_123341_() && target.m_123341_() <= bounds.max.m_123341_()
                    && bounds.min.m_123342_() <= target.m_123342_() && target.m_123342_() <= bounds.max.m_123342_()
                    && bounds.min.m_123343_() <= target.m_123343_() && target.m_123343_() <= bounds.max.m_123343_()
                    && (goalType == BlockPathTypes.BLOCKED || airGoal);
            nodeLimit = invalidGoal ? 8192 : MAX_NODES;
            finder = new GroupPathfinder(evaluator, start, target, nodeLimit, bounds.min.m_123341_(), bounds.max.m_123341_(),
                    bounds.min.m_123343_(), bounds.max.m_123343_(), bounds.min.m_123342_(), bounds.max.m_123342_(), 0, node -> {
                // Runs for each expanded node: counts it, ends early on the surface goal, flags
                // the box edge, and for shared searches asks the cache whether this node lies on a
                // compatible route.
                expandedInView++;
                if (surfaceGoal != null && surfaceGoal.equals(node.m_77288_())) { reachedSurface = true; return new GroupPathfinder.IntersectionResult(List.of(surfaceGoal), 0, true); }
                if (node.f_77271_ == bounds.min.m_123341_() || node.f_77271_ == bounds.max.m_123341_()
                        || node.f_77273_ == bounds.min.m_123343_() || node.f_77273_ == bounds.max.m_123343_()
                        || node.f_77272_ == bounds.min.m_123342_() || node.f_77272_ == bounds.max.m_123342_()) touchedViewBoundary = true;
                if (!shared) return null;
                RouteNode match = cache.intersection(profile, target, node.m_77288_(), level, mob);
                if (match == null) return null; reusable = match.route;
                // On a hit the finder gets the cached node list and the matched index to merge at,
                // plus whether that route reached its goal.
                return new GroupPathfinder.IntersectionResult(reusable.nodes, match.index, reusable.reached);
            });
            return true;
        }

        public boolean pending() { return pending; }
        public Path result() { return path; }
        boolean reusedRoute() { return reusable != null; }
        private boolean available() { return mob.m_6084_() && !mob.m_213877_() && mob.m_9236_() == level; }
        /**
         * Calling tick on any pending search drives the whole world's queue, so one call also
         * advances other mobs' searches.
         */
        public void tick(long now) { if (pending && !closed) budget.advance(now); }

        /**
         * Marks the mob for the unsafe attempt and afterwards restores whatever mob was marked
         * before, so nested searches on the thread keep their own value.
         */
        private void advance(int work) {
            Mob previousUnsafeSearch = UNSAFE_SEARCH.get();
            if (unsafeAttempt) UNSAFE_SEARCH.set(mob);
            try { ManagedIronPassages.search(mob, () -> { advanceScoped(work); return null; }); }
            finally { if (previousUnsafeSearch == null) UNSAFE_SEARCH.remove(); else UNSAFE_SEARCH.set(previousUnsafeSearch); }
        }

        private void advanceScoped(int work) {
            if (finder == null && !initialize()) return;
            var status = finder.step(work);
            if (status == GroupPathfinder.Status.IN_PROGRESS) return;
            // A failed search that hit the box edge with node budget left and padding below 128
            // doubles the padding and starts over on its next turn.
            if (status != GroupPathfinder.Status.FOUND && status != GroupPathfinder.Status.MERGED && !invalidGoal
                    && touchedViewBoundary && expandedInView < nodeLimit && searchPadding < 128) {
                searchPadding *= 2; finder.close(); finder = null; evaluator = null; reusable = null; return;
            }
            Path candidate = complete(status); var behavior = NativeTemplateSettings.behavior(mob);
            // With both fall flags on, a result that is missing or does not reach is kept as the
            // fallback and one more search runs with the unsafe flag; dropping the anchor keeps
            // followers from waiting on it.
            if (!unsafeAttempt && behavior.safeFallPathfinding() && behavior.unsafePathFallback()
                    && (candidate == null || !candidate.m_77403_())) {
                safeResult = candidate; unsafeAttempt = true; finder.close(); finder = null; evaluator = null; reusable = null;
                if (anchorKey != null) budget.anchors.remove(anchorKey, this); anchorKey = null;
                return;
            }
            pending = false;
            try {
                // The unsafe result is used only if it reaches; otherwise the earlier result,
                // which may be null, stands.
                path = unsafeAttempt && (candidate == null || !candidate.m_77403_()) ? safeResult : candidate;
                // Counts as progress if the path reaches or its last node is more than 0.25 nearer
                // the feet target, comparing squared distances: 10 against 9.8 fails because 9.8
                // is not below 9.75.
                boolean closer = path != null && path.m_77398_() > 0 && (path.m_77403_()
                        || path.m_77382_(mob, path.m_77398_() - 1).m_82557_(feet) < mob.m_20182_().m_82557_(feet) - 0.25D);
                if (closer) budget.failures.remove(mob);
                else if (mob.m_20183_().equals(failureKey.origin)) budget.failed(mob, failureKey, level.m_46467_());
            } finally { close(); }
        }

        /**
         * Turns the finder's block list into a Path, appending the cached tail after a merge and
         * adding or linking cache entries; null means no usable path.
         */
        private Path complete(GroupPathfinder.Status status) {
            List<BlockPos> built = finder.buildPath();
            if (built == null || built.isEmpty()) return null;
            List<BlockPos> nodes = new ArrayList<>(built);
            if (status == GroupPathfinder.Status.MERGED && !reachedSurface) {
                // A merged route that has since been invalidated is discarded rather than
                // followed.
                if (reusable == null || !reusable.valid(level)) return null;
                var intersection = finder.getIntersection();
                // Appends the cached nodes after the join point; a join at index 5 of a 12-node
                // route adds indices 6 to 11.
                nodes.addAll(intersection.getNodes().subList(intersection.getIndex() + 1, intersection.getNodes().size()));
            }
            boolean reached = reachedSurface || status == GroupPathfinder.Status.FOUND || status == GroupPathfinder.Status.MERGED && reusable.reached;
            // If any node fails either level check, the whole path is refused.
            for (BlockPos nodePos : nodes) if (!level.m_46805_(nodePos) || !level.m_6857_().m_61937_(nodePos)) return null;
            List<Node> pathNodes = new ArrayList<>(nodes.size());
            for (BlockPos nodePos : nodes) {
                Node node = new Node(nodePos.m_123341_(), nodePos.m_123342_(), nodePos.m_123343_());
                node.f_77282_ = evaluator.m_8086_(region, nodePos.m_123341_(), nodePos.m_123342_(), nodePos.m_123343_());
                pathNodes.add(node);
            }
            Path result = new Path(pathNodes, target, reached);
            // A merge makes this mob a consumer of the cached route, which keeps that route alive
            // while the mob follows it, instead of caching a new near-duplicate.
            if (status == GroupPathfinder.Status.MERGED && !reachedSurface) reusable.attach(mob, result, nodes.size() - reusable.nodes.size(),
                    finder.getIntersection().getIndex(), level.m_46467_());
            else if (shared && nodes.size() > 1 && nodes.size() <= 512) {
                CachedRoute route = new CachedRoute(profile, target, List.copyOf(nodes), level, mob, result); if (!route.invalid) cache.add(route);
            }
            return result;
        }

        @Override public void close() {
            if (closed) return; closed = true; pending = false; budget.waiting.remove(this); budget.changed = true;
            if (anchorKey != null) budget.anchors.remove(anchorKey, this);
            // Closing the finder covers the evaluator; without a finder the evaluator is released
            // directly.
            if (finder != null) finder.close(); else if (evaluator != null) evaluator.m_6802_();
        }
    }

    /**
     * Gathers every input that can change which route is found, including the malus for each path
     * type, so routes are only shared between mobs with equal profiles.
     */
    private static Profile profile(Mob mob, NodeEvaluator evaluator) {
        List<Float> malus = new ArrayList<>(); for (BlockPathTypes type : BlockPathTypes.values()) malus.add(mob.m_21439_(type));
        return new Profile(mob.m_21573_().getClass(), mob.m_20205_(), mob.m_20206_(), mob.getStepHeight(), floats(mob, evaluator),
                ManagedDoorNavigation.canOpenPassages(mob), (evaluator != null && evaluator.m_77357_()) || ManagedDoorNavigation.canOpenPassages(mob),
                NativeTemplateSettings.behavior(mob).openDoors(), NativeTemplateSettings.behavior(mob).openFenceGates(),
                NativeTemplateSettings.behavior(mob).openTrapdoors(), NativeTemplateSettings.behavior(mob).openIronDoors(),
                NativeTemplateSettings.behavior(mob).openIronTrapdoors(), PowderSnowBlock.m_154255_(mob), mob.m_6056_(), List.copyOf(malus),
                BreakThroughService.treeEnabled(mob));
    }

    private static boolean floats(Mob mob, NodeEvaluator evaluator) {
        // Floating comes from the evaluator or, for managed units, from the template's
        // float-on-water setting.
        return (evaluator != null && evaluator.m_77361_()) || (UnitBehaviorRules.managed(mob) && NativeTemplateSettings.behavior(mob).floatOnWater());
    }

    private record Profile(Class<?> navigation, float width, float height, float step, boolean floats, boolean opensDoors,
            boolean passesDoors, boolean woodenDoors, boolean fenceGates, boolean trapdoors, boolean ironDoors,
            boolean ironTrapdoors, boolean powderSnowSupport, int maxFall, List<Float> malus, boolean clearsTrees) {}
    private record RouteKey(Profile profile, BlockPos target) {}
    private record RouteNode(CachedRoute route, int index) {}

    /**
     * Block state id of a watched position and the index of the last route node whose box covered
     * it.
     */
    private record Snapshot(int state, int lastNode) {}

    /**
     * Weak references keep the cache from holding mobs or paths alive; started records that the
     * mob was once seen following the path.
     */
    private static final class Consumer {
        final WeakReference<Mob> mob; final WeakReference<Path> path; final int offset, joinIndex; final long attached; boolean started;
        Consumer(Mob mob, Path path, int offset, int joinIndex, long attached) {
            this.mob = new WeakReference<>(mob); this.path = new WeakReference<>(path); this.offset = offset; this.joinIndex = joinIndex; this.attached = attached;
        }
    }

    private static final class WorldCache {
        /**
         * routes runs newest first; index maps a route key and node position to every cached route
         * and index passing there, and nodes totals the node counts.
         */
        final ArrayDeque<CachedRoute> routes = new ArrayDeque<>(); final Map<RouteKey, Map<BlockPos, List<RouteNode>>> index = new HashMap<>(); int nodes;

        void add(CachedRoute route) {
            routes.addFirst(route); nodes += route.nodes.size();
            var routeIndex = index.computeIfAbsent(new RouteKey(route.profile, route.target), ignored -> new HashMap<>());
            for (int i = 0; i < route.nodes.size(); i++) routeIndex.computeIfAbsent(route.nodes.get(i), ignored -> new ArrayList<>()).add(new RouteNode(route, i));
            while (routes.size() > MAX_ROUTES || nodes > MAX_CACHED_NODES) remove(routes.getLast());
        }

        void remove(CachedRoute route) {
            routes.remove(route); nodes -= route.nodes.size(); var key = new RouteKey(route.profile, route.target); var routeIndex = index.get(key); if (routeIndex == null) return;
            for (BlockPos nodePos : route.nodes) { var matches = routeIndex.get(nodePos); if (matches == null) continue; matches.removeIf(match -> match.route == route);
                if (matches.isEmpty()) routeIndex.remove(nodePos); }
            if (routeIndex.isEmpty()) index.remove(key);
        }

        void prune(ServerLevel level, long now) {
            for (CachedRoute route : List.copyOf(routes)) {
                // Drops invalid routes and idle ones: 20 ticks without use for routes that reached
                // their goal, 100 for partial ones.
                route.refreshConsumer(level, now); if (route.invalid || now - route.lastUsed >= (route.reached ? 20 : 100)) remove(route);
            }
        }

        /**
         * Candidates are reached routes, or partial routes this seeker has not used, so a mob does
         * not merge back into a partial route it already tried.
         */
        RouteNode intersection(Profile profile, BlockPos target, BlockPos nodePos, ServerLevel level, Mob seeker) {
            var routeIndex = index.get(new RouteKey(profile, target)); var matches = routeIndex == null ? null : routeIndex.get(nodePos); if (matches == null) return null;
            RouteNode best = null; int shortest = Integer.MAX_VALUE; double endpointDistance = Double.MAX_VALUE;
            for (RouteNode match : matches) { CachedRoute route = match.route; route.refreshConsumer(level, level.m_46467_()); if (route.reached || !route.partialUsers.contains(seeker)) {
                    int remaining = route.nodes.size() - match.index; double distanceToGoal = route.nodes.get(route.nodes.size() - 1).m_123331_(target);
                    // Prefers a reached route; between two reached routes, or equal endpoint
                    // distances, the one with fewer remaining nodes; otherwise the partial route
                    // whose end is nearest the target. Validity is checked only for a candidate
                    // that would win.
                    if (best == null || (route.reached != best.route.reached ? route.reached
                            : route.reached || Double.compare(distanceToGoal, endpointDistance) == 0 ? remaining < shortest : distanceToGoal < endpointDistance)) {
                        if (route.valid(level)) { best = match; shortest = remaining; endpointDistance = distanceToGoal; }
                    }
                }
            }
            return best;
        }

        boolean hasReusable(Profile profile, BlockPos target, ServerLevel level, Mob seeker) {
            // The index lookup skips the scan when no route exists for this key.
            if (!index.containsKey(new RouteKey(profile, target))) return false;
            for (CachedRoute route : routes) if (route.profile.equals(profile) && route.target.equals(target)
                    && (route.reached || !route.partialUsers.contains(seeker)) && route.valid(level)) return true;
            return false;
        }
    }

    /**
     * A cached route with a snapshot of the blocks around its nodes; it becomes invalid for good
     * once any watched block differs.
     */
    private static final class CachedRoute {
        final Profile profile; final BlockPos target; final List<BlockPos> nodes; final Map<BlockPos, Snapshot> states = new HashMap<>();
        final List<Consumer> consumers = new ArrayList<>(); final Set<Mob> partialUsers = Collections.newSetFromMap(new WeakHashMap<>());
        long lastUsed, validatedAt = Long.MIN_VALUE, refreshedAt = Long.MIN_VALUE;
        boolean invalid, dirty;
        final boolean reached;

        CachedRoute(Profile profile, BlockPos target, List<BlockPos> nodes, ServerLevel level, Mob creator, Path path) {
            reached = path.m_77403_(); this.profile = profile; this.target = target; this.nodes = nodes; lastUsed = level.m_46467_();
            attach(creator, path, 0, 0, lastUsed);
            // Each node watches a box from one below its corner to the creator's size; width value
            // 1 and height value 2 give 3 * 4 * 3 = 36 positions per node.
            int width = Mth.m_14143_(creator.m_20205_() + 1.0F), height = Mth.m_14167_(creator.m_20206_());
            for (int i = 0; i < nodes.size(); i++) { BlockPos nodePos = nodes.get(i);
                for (BlockPos inspected : BlockPos.m_121940_(nodePos.m_7918_(-1, -1, -1), nodePos.m_7918_(width, height, width))) {
                    // Any watched position failing the level check, or more than 32,768 of them,
                    // leaves the route invalid so it is never cached.
                    BlockPos immutable = inspected.m_7949_(); if (!level.m_46805_(immutable)) { invalid = true; return; }
                    states.put(immutable, new Snapshot(Block.m_49956_(level.m_8055_(immutable)), i));
                    if (states.size() > 32768) { invalid = true; return; }
                }
            }
        }

        void attach(Mob mob, Path path, int offset, int joinIndex, long now) {
            // Partial routes remember their users so intersection and hasReusable will not hand
            // the same route back to them.
            consumers.add(new Consumer(mob, path, offset, joinIndex, now)); if (!reached) partialUsers.add(mob);
            lastUsed = now; refreshedAt = Long.MIN_VALUE;
        }

        /**
         * Runs at most once per tick. Consumers whose mob is gone are dropped; a mob not on this
         * path is dropped once it had started or after 20 ticks of grace, and a mob still on it
         * keeps the route in use until the path's m_77392_ check holds.
         */
        void refreshConsumer(ServerLevel level, long now) {
            if (refreshedAt == now) return; refreshedAt = now;
            for (Iterator<Consumer> iterator = consumers.iterator(); iterator.hasNext();) {
                Consumer consumer = iterator.next(); Mob mob = consumer.mob.get(); Path active = consumer.path.get();
                if (mob == null || active == null || mob.m_9236_() != level || !mob.m_6084_() || mob.m_213877_()) { iterator.remove(); continue; }
                if (mob.m_21573_().m_26570_() != active) {
                    if (consumer.started || now - consumer.attached >= 20) iterator.remove();
                    continue;
                }
                consumer.started = true;
                if (active.m_77392_()) iterator.remove(); else lastUsed = now;
            }
        }

        boolean valid(ServerLevel level) {
            if (invalid) return false; long now = level.m_46467_();
            // A clean route or one already checked this tick is taken as valid without comparing
            // blocks.
            if (!dirty || validatedAt == now) return true; validatedAt = now; dirty = false;
            for (var saved : states.entrySet()) if (!level.m_46805_(saved.getKey()) || Block.m_49956_(level.m_8055_(saved.getKey())) != saved.getValue().state) { invalid = true; return false; }
            return true;
        }
    }

    public static void blockChanged(ServerLevel level, BlockPos pos) {
        // Calls from other threads are rescheduled onto the server thread with an immutable copy
        // of the position, since the budget and cache are only touched there.
        MinecraftServer server = level.m_7654_(); if (!server.m_18695_()) { BlockPos snapshot = pos.m_7949_(); server.m_6937_(new TickTask(server.m_129921_(), () -> blockChanged(level, snapshot))); return; }
        Budget budget = BUDGETS.get(level); if (budget != null) budget.blockChanged(pos);
        WorldCache cache = CACHES.get(level); if (cache == null) return;
        // Only routes watching this exact position are flagged; the block comparison happens
        // later, lazily, in valid.
        for (CachedRoute route : cache.routes) if (route.states.containsKey(pos)) { route.dirty = true; route.validatedAt = Long.MIN_VALUE; }
    }

    /**
     * Pruning once at the end of each server tick removes idle and invalid routes even when no
     * search runs.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) { if (event.phase == TickEvent.Phase.END) CACHES.forEach((level, cache) -> cache.prune(level, level.m_46467_())); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { CACHES.clear(); BUDGETS.clear(); }
    static int cachedRoutes(ServerLevel level) { WorldCache cache = CACHES.get(level); return cache == null ? 0 : cache.routes.size(); }
    /**
     * Sums node counts over all cached routes, merged or not.
     */
    static int reusableNodes(ServerLevel level) { WorldCache cache = CACHES.get(level); return cache == null ? 0 : cache.routes.stream().mapToInt(route -> route.nodes.size()).sum(); }
}
