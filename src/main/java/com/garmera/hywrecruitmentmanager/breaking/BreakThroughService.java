/*
 * Lets recruited mobs break or clear blocks that stand on a straight line toward a destination,
 * steering them through instead of around. steeringPoint is the hub: it picks a Profile
 * (break-through settings or tree clearing), calls probe to sweep the body forward along the floor
 * and collect blocking cells, keeps a Work record per mob that times the break and shows crack
 * stages, then breaks the cells as the unit's owner and returns a point to steer to. natural and
 * naturalPath route combat pursuit into the same logic. Static maps keyed by mob hold commands,
 * fallback cooldowns, work in progress and tree proofs; the server tick prunes stale entries and
 * server stop clears them all.
 */
package com.garmera.hywrecruitmentmanager.breaking;

import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.data.BlockBreakingSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedGroundNodeEvaluator;
import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedIronPassages;
import com.garmera.hywrecruitmentmanager.movement.navigation.NaturalCombatRoutes;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class BreakThroughService {
    /**
     * Where a probe gave up; while the entry is under 40 ticks old and the mob stays near the same
     * origin and destination, probe returns null. Weak keys let the entry go with the mob.
     */
    private static final Map<Mob, Fallback> FALLBACK = new WeakHashMap<>();
    /**
     * Destinations given through direct, keyed by the driving mob; commanded compares against
     * these.
     */
    private static final Map<Mob, Vec3> DIRECT = new WeakHashMap<>();
    /**
     * A strong map, unlike its neighbours, because each Work owns crack ids that are only released
     * through clear; the tick handler removes entries whose mob fails its checks or has gone more
     * than 2 ticks unused.
     */
    private static final Map<Mob, Work> WORK = new HashMap<>();
    /**
     * Tick on which a mob last finished breaking; steeringPoint holds the mob in place for the
     * rest of that tick.
     */
    private static final Map<Mob, Long> COMPLETED = new WeakHashMap<>();
    private static final Map<Mob, TreePassage> TREE_PASSAGES = new WeakHashMap<>();
    /**
     * Crack animation ids in use, drawn from the negative range by allocateCrackId.
     */
    private static final Set<Integer> CRACK_IDS = new HashSet<>();
    private static int nextCrackId = Integer.MIN_VALUE;

    /**
     * Skips ids still in CRACK_IDS, returns the first free one and moves the cursor past it,
     * wrapping from -1 to Integer.MIN_VALUE. Example: cursor at MIN_VALUE with MIN_VALUE and
     * MIN_VALUE+1 taken returns MIN_VALUE+2 and leaves the cursor at MIN_VALUE+3.
     */
    private static int allocateCrackId() {
        while (!CRACK_IDS.add(nextCrackId)) nextCrackId = nextCrackId == -1 ? Integer.MIN_VALUE : nextCrackId + 1;
        int id = nextCrackId;
        nextCrackId = nextCrackId == -1 ? Integer.MIN_VALUE : nextCrackId + 1;
        return id;
    }

    /**
     * Tree blocks validated during an earlier break that were still standing afterwards, with the
     * mob's position, horizontal heading and tick at that time; it counts as proof only while
     * under 2 ticks stale and the mob is within 0.5 blocks of origin (squared distance under
     * 0.25).
     */
    private record TreePassage(Vec3 origin, Vec3 direction, Map<BlockPos, BlockState> remaining, long used) {}
    private record Fallback(Vec3 destination, Vec3 origin, long until) {}
    /**
     * The tree flag routes every accessor to the trees sub-settings or the general settings;
     * record equality over worker, settings and flag is what Work.matches uses to decide whether a
     * break can continue.
     */
    private record Profile(Mob worker, BlockBreakingSpec settings, boolean tree) {
        BlockBreakingSpec.Timing timing() { return tree ? settings.trees().timing() : settings.timing(); }
        BlockBreakingSpec.Pattern pattern() { return tree ? settings.trees().pattern() : settings.pattern(); }
        boolean swing() { return tree ? settings.trees().swing() : settings.swing(); }
        boolean drops() { return tree ? settings.trees().dropBlocks() : settings.dropBlocks(); }
        double seconds(ServerLevel level, BlockPos pos) { return tree ? settings.trees().seconds() : BreakingRules.seconds(settings, level, pos); }
    }
    private record Probe(Vec3 point, List<BlockPos> immediate) {}
    /**
     * Caps block reads across all localFloor calls of one probe; take decrements first, so exactly
     * 4096 takes succeed.
     */
    private static final class FloorBudget {
        int remaining = 4096;
        boolean take() { return --remaining >= 0; }
    }

    private BreakThroughService() {}

    /**
     * Clears all earlier state first; the destination is stored only when some mob in the mount
     * chain has break-through mode, and under the driver so later lookups on the driver find it.
     */
    public static void direct(Mob mob, Vec3 destination) {
        cancel(mob);
        Mob driver = MountService.drivingMob(mob);
        if (supports(mob)) DIRECT.put(driver, destination);
    }

    /**
     * Entries may sit under the mob or its driver, so both are cleared. Calls off the server
     * thread are re-queued on the server executor so the shared maps are only touched there.
     */
    public static void cancel(Mob mob) {
        if (mob.m_9236_().f_46443_) return;
        if (mob.m_9236_() instanceof ServerLevel level && !level.m_7654_().m_18695_()) {
            level.m_7654_().execute(() -> cancel(mob));
            return;
        }
        Mob driver = MountService.drivingMob(mob);
        clearWork(mob);
        if (driver != mob) clearWork(driver);
        FALLBACK.remove(mob); FALLBACK.remove(driver);
        DIRECT.remove(mob); DIRECT.remove(driver);
        TREE_PASSAGES.remove(mob); TREE_PASSAGES.remove(driver);
    }
    private static void clearWork(Mob mob) { Work work = WORK.remove(mob); if (work != null) work.clear(); }
    public static boolean working(Mob mob) { return WORK.containsKey(mob); }
    public static boolean supports(Mob mob) { return breaker(MountService.drivingMob(mob)) != null; }
    /**
     * True only when a goal is stored and its difference to destination measures under 0.01 by
     * m_165925_, so a new destination no longer counts as commanded.
     */
    public static boolean commanded(Mob mob, Vec3 destination) {
        Vec3 goal = DIRECT.get(mob);
        return goal != null && goal.m_82546_(destination).m_165925_() < 0.01D;
    }

    /**
     * Checks the mob's own template first, then the unit from MountService.commandUnit; returns
     * whichever has BREAK_THROUGH mode, or null.
     */
    private static Mob breaker(Mob mob) {
        if (NativeTemplateSettings.behavior(mob).blockBreaking().mode() == BlockBreakingSpec.Mode.BREAK_THROUGH) return mob;
        Mob unit = MountService.commandUnit(mob);
        return NativeTemplateSettings.behavior(unit).blockBreaking().mode() == BlockBreakingSpec.Mode.BREAK_THROUGH ? unit : null;
    }

    /**
     * Same two-step lookup, but the candidate also needs the unit tag in its persistent data and
     * tree clearing enabled.
     */
    private static Mob treeWorker(Mob mob) {
        if (mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                && NativeTemplateSettings.behavior(mob).blockBreaking().trees().enabled()) return mob;
        Mob unit = MountService.commandUnit(mob);
        return unit.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                && NativeTemplateSettings.behavior(unit).blockBreaking().trees().enabled() ? unit : null;
    }
    public static boolean treeEnabled(Mob mob) { return mob != null && treeWorker(mob) != null; }

    public static boolean canPlanTree(Mob mob, BlockPos pos) {
        return treeEnabled(mob)
                && mob.m_9236_() instanceof ServerLevel level
                && TreeClearingRules.permits(level, pos);
    }

    /**
     * A break-through profile is chosen when the destination is commanded, or when pursuing with
     * automatic breaking on and a living m_5448_ entity; otherwise a tree profile if a tree worker
     * exists, else null. Settings come from the worker, which may be the commanding unit rather
     * than the mob.
     */
    private static Profile profile(Mob mob, Vec3 destination, boolean pursuing) {
        Mob worker = breaker(mob);
        boolean command = commanded(mob, destination);
        if (worker != null && (command || (pursuing
                && NativeTemplateSettings.behavior(worker).blockBreaking().automatic()
                && mob.m_5448_() != null && mob.m_5448_().m_6084_()))) {
            return new Profile(worker, NativeTemplateSettings.behavior(worker).blockBreaking(), false);
        }
        worker = treeWorker(mob);
        return worker == null ? null
                : new Profile(worker, NativeTemplateSettings.behavior(worker).blockBreaking(), true);
    }

    public static Vec3 steeringPoint(Mob mob, Vec3 destination) {
        return steeringPoint(mob, destination, false);
    }

    /**
     * Returns null to leave the mob to normal navigation, the mob's own position to hold it still
     * while breaking, or a point ahead to walk to. Work is stored under the mob passed in, not
     * under the worker.
     */
    public static Vec3 steeringPoint(Mob mob, Vec3 destination, boolean pursuing) {
        if (!(mob.m_9236_() instanceof ServerLevel level) || !level.m_7654_().m_18695_()) return null;
        boolean command = commanded(mob, destination);
        Profile profile = profile(mob, destination, pursuing);
        if (profile == null) {
            clearWork(mob);
            TREE_PASSAGES.remove(mob);
            return null;
        }
        Fallback previousFallback = FALLBACK.get(mob);
        Probe probe = probe(mob, destination, profile, command, true);
        // A failed break-through probe is retried as tree clearing.
        if (probe == null && !profile.tree && treeEnabled(mob)) {
            // The failed probe may have just armed a fallback; it is dropped unless one existed
            // before, so it cannot block the tree retry.
            if (previousFallback == null) FALLBACK.remove(mob);
            Mob worker = treeWorker(mob);
            profile = new Profile(worker, NativeTemplateSettings.behavior(worker).blockBreaking(), true);
            probe = probe(mob, destination, profile, command, true);
        }
        // Commanded mobs hold position instead of falling back to normal navigation.
        if (probe == null) { clearWork(mob); return command ? mob.m_20182_() : null; }
        // Cells that ManagedIronPassages can open are opened rather than broken; old work is
        // cleared and the probe rerun because the terrain it recorded has changed.
        if (!profile.tree) {
            boolean opened = false;
            for (BlockPos cell : probe.immediate)
                opened |= ManagedIronPassages.openForTerrain(profile.worker, cell);
            if (opened) {
                clearWork(mob);
                probe = probe(mob, destination, profile, command, true);
                if (probe == null) return command ? mob.m_20182_() : null;
            }
        }
        // Nothing blocking: walk straight to the probe point.
        if (probe.immediate.isEmpty()) { clearWork(mob); return probe.point; }
        // SINGLE breaks only the first cell in probe order (nearest along the heading); other
        // patterns take up to 32.
        List<BlockPos> cells = profile.pattern() == BlockBreakingSpec.Pattern.SINGLE ? List.of(probe.immediate.get(0))
                : probe.immediate.subList(0, Math.min(32, probe.immediate.size()));
        long now = level.m_46467_();
        if (COMPLETED.getOrDefault(mob, Long.MIN_VALUE) == now) return mob.m_20182_();

        Work work = WORK.get(mob);
        // Work restarts when the profile, the cell set or any recorded block state differs; a
        // block placed into one cell resets the timer and crack stages.
        if (work == null || !work.matches(profile, destination, cells, level)) {
            clearWork(mob);
            work = new Work(mob, profile, destination, cells, level, now);
            WORK.put(mob, work);
        }
        // Refreshing used every call keeps the tick handler from pruning active work.
        work.used = now;
        // The current proof is re-stored with this tick, keeping it valid for the break that is
        // under way.
        if (profile.tree) {
            TreePassage proof = treePassage(mob, destination);
            if (proof != null) TREE_PASSAGES.put(mob, new TreePassage(proof.origin, proof.direction, proof.remaining, now));
        }
        // A second call in the same tick must not swing, advance cracks or break again.
        if (work.updated == now) return mob.m_20182_();
        work.updated = now;

        // Swings every call for INSTANT timing, otherwise at most once per 10 ticks.
        if (profile.swing() && (profile.timing() == BlockBreakingSpec.Timing.INSTANT || now - work.lastSwing >= 10L)) {
            profile.worker.m_6674_(InteractionHand.MAIN_HAND);
            work.lastSwing = now;
        }
        // While TIMED work runs, the crack stage grows from 0 to 9. Example: duration 30, 15 ticks
        // elapsed gives 15 * 10 / 30 = 5.
        if (profile.timing() == BlockBreakingSpec.Timing.TIMED && now - work.started < work.duration) {
            work.cracks((int) Math.min(9, (now - work.started) * 10L / work.duration));
            return mob.m_20182_();
        }

        // Breaking is done on behalf of the unit's owner, so a unit without identity cannot break.
        UnitIdentity identity = UnitService.readIdentity(profile.worker).orElse(null);
        if (identity == null) { clearWork(mob); return command ? mob.m_20182_() : fallback(mob, destination); }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(identity.ownerId());
        // An offline owner is stood in for by a fake player carrying the owner's id.
        if (owner == null) owner = FakePlayerFactory.get(level, new GameProfile(identity.ownerId(), "HYRM breaker"));
        boolean denied = false;
        BlockBreakingSpec settings = profile.settings;
        // Tree permission is queried for the chosen cells and then for every immediate cell before
        // anything is broken; tree cells permitted now or covered by a recent proof are collected
        // as the next passage.
        TreeClearingRules.Probe treeProof = profile.tree ? new TreeClearingRules.Probe(level) : null;
        if (treeProof != null) for (BlockPos cell : cells) treeProof.permits(cell);
        Map<BlockPos, BlockState> validatedTrees = new HashMap<>();
        if (treeProof != null) for (BlockPos cell : probe.immediate) {
            BlockState expected = level.m_8055_(cell);
            if (isTree(expected) && (treeProof.permits(cell) || provenTree(mob, level, cell))) {
                validatedTrees.put(cell, expected);
            }
        }
        // A cell is broken only if its state still equals the one Work recorded; changed cells are
        // skipped. A false result from DigService stops the loop and marks the attempt denied. The
        // verifier re-checks each cell with the same rule that admitted it.
        for (BlockPos cell : cells) {
            if (level.m_8055_(cell) == work.states.get(cell) && !DigService.breakTerrainBlock(profile.worker,
                    owner, cell, profile.drops(), false,
                    profile.tree
                            ? cellToVerify -> treeProof.permits(cellToVerify)
                                    || provenTree(mob, level, cellToVerify)
                            : cellToVerify -> BreakingRules.permits(settings, level, cellToVerify))) {
                denied = true; break;
            }
        }
        // Tree blocks that survived this break are remembered, so the next probe may pass them
        // even if a fresh TreeClearingRules.Probe would not permit them.
        if (profile.tree && !denied) rememberRemainingTrees(mob, level, destination, validatedTrees);
        // Clearing work removes crack overlays; COMPLETED keeps the same tick from starting over.
        clearWork(mob); COMPLETED.put(mob, now);
        if (denied) return command ? mob.m_20182_() : fallback(mob, destination);
        // SINGLE holds in place since more cells may block the way; other patterns move on to the
        // probe point.
        return profile.pattern() == BlockBreakingSpec.Pattern.SINGLE ? mob.m_20182_() : probe.point;
    }

    /**
     * Returns null so the caller reverts to normal navigation, and arms a 40-tick cooldown tied to
     * this origin and destination.
     */
    private static Vec3 fallback(Mob mob, Vec3 destination) {
        FALLBACK.put(mob, new Fallback(destination, mob.m_20182_(), mob.m_9236_().m_46467_() + 40L));
        return null;
    }

    /**
     * Sweeps the travel box forward up to 3 blocks at fixed distances, following the floor, and
     * stops at the first sample with a forbidden cell. The execution flag allows side effects
     * (arming fallback, dropping tree passages); naturalPath passes false.
     */
    private static Probe probe(Mob mob, Vec3 destination, Profile profile, boolean command, boolean execution) {
        if (!(mob.m_9236_() instanceof ServerLevel level) || !level.m_7654_().m_18695_()
                || !mob.m_6084_() || mob.m_20159_() || !profile.worker.getPersistentData().m_128441_("hyw_recruitment_manager:unit")) return null;
        // Commanded moves ignore the cooldown.
        Fallback fallback = command ? null : FALLBACK.get(mob);
        // The cooldown applies only when unexpired, the destination is within 1 block of the
        // recorded one and the mob within 2 blocks of where it failed.
        if (fallback != null && fallback.until > level.m_46467_()
                && fallback.destination.m_82557_(destination) <= 1.0D
                && fallback.origin.m_82557_(mob.m_20182_()) <= 4.0D) return null;
        Vec3 delta = destination.m_82546_(mob.m_20182_());
        // Already at the destination by m_165925_: nothing to probe.
        if (delta.m_165925_() < 0.05D) return null;
        Vec3 direction = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_).m_82541_();
        double length = Math.min(3.0D, delta.m_165924_());
        AABB body = MountService.travelBounds(mob, mob.m_20182_());
        // Bodies with a non-finite size or a volume over 512 cubic blocks are not probed.
        if (!Double.isFinite(body.m_82309_()) || body.m_82362_() * body.m_82376_() * body.m_82385_() > 512D) return null;

        TreeClearingRules.Probe treeProof = profile.tree ? new TreeClearingRules.Probe(level) : null;
        TreePassage previousTrees = profile.tree ? treePassage(mob, destination) : null;
        // A stale or misaligned passage is dropped so later proofs cannot use it.
        if (execution && profile.tree && previousTrees == null) TREE_PASSAGES.remove(mob);
        boolean obstacle = false;
        double floor = mob.m_20186_();
        double pointFloor = floor;
        double progress = 0.0D;
        FloorBudget floorBudget = new FloorBudget();
        Set<BlockPos> immediateCells = new LinkedHashSet<>();
        // Samples are denser near the mob. Example: destination 1.2 blocks away gives length 1.2,
        // so 0 through 1.0 are tested and 1.5 ends the loop.
        for (double distance : new double[]{0, 0.25, 0.5, 0.7, 1.0, 1.5, 2.0, 2.5, 3.0}) {
            if (distance > length + 0.01D) break;
            AABB horizontal = body.m_82383_(direction.m_82490_(distance));
            AABB feet = mob.m_20191_().m_82383_(direction.m_82490_(distance));
            // The floor is carried from sample to sample so the box climbs or descends with the
            // ground; NaN ends the sweep.
            double nextFloor = localFloor(mob, level, feet, floor, floorBudget);
            if (!Double.isFinite(nextFloor)) break;
            // The box is lifted to the new floor and shrunk by 0.01 so merely touching faces are
            // not obstructions.
            AABB box = horizontal.m_82386_(0, nextFloor - mob.m_20186_(), 0).m_82406_(0.01D);
            Set<BlockPos> sample = new LinkedHashSet<>();
            boolean denied = false;
            int cells = 0;
            for (BlockPos cell : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                    BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
                // More than 512 cells, or any unloaded or out-of-border cell, abandons the whole
                // probe.
                if (++cells > 512 || !level.m_46805_(cell) || !level.m_6857_().m_61937_(cell)) return null;
                // Only collision parts above floor + 0.02 count, so the block the mob stands on is
                // ignored.
                if (!intersects(level, cell, box, nextFloor)) continue;
                // Tree mode accepts cells the fresh rules permit or that still match the recorded
                // passage; break-through accepts cells the rules permit or that are openable iron
                // passages. Any other cell ends the sweep at the last good sample.
                if (profile.tree ? !treeProof.permits(cell)
                        && (previousTrees == null || previousTrees.remaining.get(cell) != level.m_8055_(cell))
                        : !BreakingRules.permits(profile.settings, level, cell)
                        && !ManagedIronPassages.canOpenForTerrain(profile.worker, level.m_8055_(cell))) { denied = true; break; }
                // Cells are stored by their BreakingRules.root position, so the set keeps one
                // entry per root.
                sample.add(BreakingRules.root(level, cell).m_7949_());
            }
            if (denied) break;
            floor = nextFloor;
            progress = distance;
            obstacle |= !sample.isEmpty();
            // The target height is taken from samples up to 1.25, but only cells up to 0.7 are
            // broken now; farther ones are merely seen.
            if (distance <= 1.25D) pointFloor = floor;
            if (distance <= 0.7D) immediateCells.addAll(sample);
        }
        // In tree mode open ground is left to normal navigation.
        if (profile.tree && !obstacle) return null;
        // Progress stays 0 when nothing past the starting sample was reached.
        if (progress == 0.0D) {
            if (execution && !command) fallback(mob, destination);
            return null;
        }
        if (immediateCells.size() > 512) return null;
        List<BlockPos> ordered = new ArrayList<>(immediateCells);
        // Ordered by distance along the heading, then lower y first, then packed position for a
        // stable order.
        ordered.sort(Comparator.comparingDouble((BlockPos pos) -> Vec3.m_82512_(pos)
                        .m_82546_(mob.m_20182_()).m_82526_(direction))
                .thenComparingInt(Vec3i::m_123342_)
                .thenComparingLong(BlockPos::m_121878_));
        // When the floor ahead rises past the step height, the point is placed 0.75 instead of
        // 1.25 ahead; either way capped by progress and the remaining distance.
        double advance = pointFloor > mob.m_20186_() + mob.getStepHeight() ? 0.75D : 1.25D;
        Vec3 point = mob.m_20182_().m_82549_(direction.m_82490_(Math.min(advance,
                Math.min(progress, delta.m_165924_()))));
        return new Probe(new Vec3(point.f_82479_, pointFloor, point.f_82481_), ordered);
    }

    private static boolean isTree(BlockState state) {
        return state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_);
    }

    /**
     * For each block column under the box, scans down from previous + rise to previous - drop - 1
     * for the highest collision top in range that overlaps the box and is not capped; returns the
     * highest over all columns, or NaN when none is found or a limit is hit.
     */
    private static double localFloor(Mob mob, ServerLevel level, AABB box, double previous, FloorBudget budget) {
        // At least 1.125 up and down, so a full block step or drop is always in range.
        double rise = Math.max(1.125D, mob.getStepHeight());
        double highest = Double.NEGATIVE_INFINITY;
        double drop = Math.max(1.125D, mob.m_6056_());
        if (!Double.isFinite(rise) || !Double.isFinite(previous)) return Double.NaN;
        int columns = 0;
        for (int x = Mth.m_14107_(box.f_82288_ + 0.01D); x <= Mth.m_14107_(box.f_82291_ - 0.01D); x++) for (int z = Mth.m_14107_(box.f_82290_ + 0.01D); z <= Mth.m_14107_(box.f_82293_ - 0.01D); z++) {
            if (++columns > 512) return Double.NaN;
            double top = Double.NEGATIVE_INFINITY;
            for (int y = Math.min(level.m_151558_() - 1, Mth.m_14107_(previous + rise));
                 y >= Math.max(level.m_141937_(), Mth.m_14107_(previous - drop - 1)); y--) {
                BlockPos pos = new BlockPos(x, y, z);
                if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)) return Double.NaN;
                if (!budget.take()) return Double.NaN;
                BlockState state = level.m_8055_(pos);
                for (AABB shape : state.m_60812_(level, pos).m_83299_()) {
                    double candidate = y + shape.f_82292_;
                    // Skips tops outside the range, tops no higher than the best found, and shapes
                    // overlapping the box horizontally by no more than 0.01.
                    if (candidate < previous - drop || candidate > previous + rise || candidate <= top
                            || shape.f_82291_ + x <= box.f_82288_ + 0.01D || shape.f_82288_ + x >= box.f_82291_ - 0.01D
                            || shape.f_82293_ + z <= box.f_82290_ + 0.01D || shape.f_82290_ + z >= box.f_82293_ - 0.01D) continue;
                    // A top that changes the level is refused when it is a tree block, or when a
                    // non-tree collision sits just above it; each such check charges the budget
                    // twice.
                    if (Math.abs(candidate - previous) > 0.05D) {
                        if (isTree(state)) continue;
                        BlockPos above = BlockPos.m_274561_(x, candidate + 0.01D, z);
                        if (!budget.take() || !budget.take()) return Double.NaN;
                        if (intersects(level, above, new AABB(
                                x + 0.01D, candidate + 0.01D, z + 0.01D,
                                x + 0.99D, candidate + 0.1D, z + 0.99D), candidate)
                                && !isTree(level.m_8055_(above))) continue;
                    }
                    top = candidate;
                }
                // Once a top is found, the column scan stops more than one block below it.
                if (Double.isFinite(top) && y < Mth.m_14107_(top) - 1) break;
            }
            if (Double.isFinite(top)) highest = Math.max(highest, top);
        }
        return Double.isFinite(highest) ? highest : Double.NaN;
    }

    /**
     * Requires a passage under 2 ticks stale, the mob within 0.5 blocks of its origin, and an
     * identical state at the cell; heading is not checked here.
     */
    private static boolean provenTree(Mob mob, ServerLevel level, BlockPos cell) {
        TreePassage proof = TREE_PASSAGES.get(mob);
        return proof != null
                && level.m_46467_() <= proof.used + 2L
                && proof.origin.m_82557_(mob.m_20182_()) < 0.25D
                && proof.remaining.get(cell) == level.m_8055_(cell);
    }

    /**
     * Like provenTree but also demands the heading still match, with a dot product above 0.98.
     */
    private static TreePassage treePassage(Mob mob, Vec3 destination) {
        TreePassage proof = TREE_PASSAGES.get(mob);
        Vec3 delta = destination.m_82546_(mob.m_20182_());
        Vec3 direction = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_).m_82541_();
        return proof != null && mob.m_9236_().m_46467_() <= proof.used + 2L
                && proof.origin.m_82557_(mob.m_20182_()) < 0.25D
                && proof.direction.m_82526_(direction) > 0.98D ? proof : null;
    }

    /**
     * Keeps only validated cells whose state is unchanged after breaking; if none remain, the
     * passage is dropped.
     */
    private static void rememberRemainingTrees(Mob mob, ServerLevel level, Vec3 destination,
            Map<BlockPos, BlockState> validated) {
        Map<BlockPos, BlockState> remaining = new HashMap<>();
        for (Map.Entry<BlockPos, BlockState> entry : validated.entrySet()) {
            if (level.m_8055_(entry.getKey()) == entry.getValue()) {
                remaining.put(entry.getKey(), entry.getValue());
            }
        }
        if (remaining.isEmpty()) {
            TREE_PASSAGES.remove(mob);
        } else {
            Vec3 delta = destination.m_82546_(mob.m_20182_());
            TREE_PASSAGES.put(mob, new TreePassage(
                    mob.m_20182_(), new Vec3(delta.f_82479_, 0.0D, delta.f_82481_).m_82541_(),
                    remaining, level.m_46467_()));
        }
    }

    /**
     * True when any collision part of the cell, moved to its position, rises above floor + 0.02
     * and overlaps the body.
     */
    private static boolean intersects(ServerLevel level, BlockPos cell, AABB body, double floor) {
        return level.m_8055_(cell).m_60812_(level, cell).m_83299_().stream().map(box -> box.m_82338_(cell))
                .anyMatch(box -> box.f_82292_ > floor + 0.02D && box.m_82381_(body));
    }

    /**
     * Gives a two-node Path from the mob's block to the probe point, ending at the m_5448_
     * entity's block, so pathfinding gets an answer through obstacles. Only for one target within
     * 16 by m_123331_ of that entity's block, and only when not controlled or combat-locked.
     */
    public static Path naturalPath(Mob mob, Set<BlockPos> targets) {
        if (!(mob.m_9236_() instanceof ServerLevel level) || !level.m_7654_().m_18695_()
                || NavigationController.isControlled(mob) || targets.size() != 1
                || mob.m_5448_() == null || targets.iterator().next().m_123331_(mob.m_5448_().m_20183_()) > 16.0D
                || CombatService.locksNaturalTravel(mob)) return null;
        Profile profile = profile(mob, mob.m_5448_().m_20182_(), true);
        if (profile == null) return null;
        // Runs without execution so only a plan is made: no cooldown is armed and no passage
        // dropped.
        Probe probe = probe(mob, mob.m_5448_().m_20182_(), profile, false, false);
        if (probe == null && !profile.tree && treeEnabled(mob)) {
            Mob worker = treeWorker(mob);
            profile = new Profile(worker, NativeTemplateSettings.behavior(worker).blockBreaking(), true);
            probe = probe(mob, mob.m_5448_().m_20182_(), profile, false, false);
        }
        if (probe == null) return null;
        BlockPos end = BlockPos.m_274446_(probe.point);
        ArrayList<Node> nodes = new ArrayList<>();
        nodes.add(new Node(mob.m_20183_().m_123341_(), mob.m_20183_().m_123342_(), mob.m_20183_().m_123343_()));
        nodes.add(new Node(end.m_123341_(), end.m_123342_(), end.m_123343_()));
        return new Path(nodes, mob.m_5448_().m_20183_(), false);
    }

    /**
     * Returns true when it took over movement this tick; false leaves the normal AI in charge. It
     * yields when CombatReach reports range and the m_21574_ check passes.
     */
    public static boolean natural(Mob mob) {
        if (!NavigationController.isControlled(mob) && mob.m_5448_() != null && mob.m_5448_().m_6084_()
                && !CombatService.locksNaturalTravel(mob)) {
            if (CombatReach.inCombatRange(mob, mob.m_5448_())
                    && mob.m_21574_().m_148306_(mob.m_5448_())) return false;
            Vec3 point = steeringPoint(mob, mob.m_5448_().m_20182_(), true);
            // If the direct line fails and trees are enabled, tries again toward the current
            // path's next movement point.
            if (point == null && treeEnabled(mob) && mob.m_21573_().m_26570_() != null
                    && !mob.m_21573_().m_26570_().m_77392_()) {
                point = steeringPoint(mob, ManagedGroundNodeEvaluator.movementPoint(mob,
                        mob.m_21573_().m_26570_(), mob.m_21573_().m_26570_().m_77399_()), true);
            }
            if (point == null) return false;
            // Speed is at least 1.0.
            double speed = Math.max(1.0D, mob.m_21566_().m_24999_());
            // Natural routes and current navigation are stopped so neither overrides the movement
            // target set next.
            NaturalCombatRoutes.cancel(mob);
            mob.m_21573_().m_26573_();
            mob.m_21566_().m_6849_(point.f_82479_, point.f_82480_, point.f_82481_, speed);
            return true;
        }
        return false;
    }

    /**
     * One pending break: the cells, their states when recorded, timing and the crack ids shown for
     * them.
     */
    private static final class Work {
        final Mob mob;
        final Profile profile;
        final Vec3 destination;
        final long started;
        final long duration;
        final Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        final Map<BlockPos, Integer> animationIds = new LinkedHashMap<>();
        long used;
        /**
         * Starts below any real tick so the first call is never mistaken for a repeat.
         */
        long updated = Long.MIN_VALUE;
        /**
         * Half of Long.MIN_VALUE keeps now - lastSwing from overflowing while making the first
         * swing due at once.
         */
        long lastSwing = Long.MIN_VALUE / 2;
        int stage = -1;

        Work(Mob mob, Profile profile, Vec3 destination, List<BlockPos> cells, ServerLevel level, long now) {
            this.mob = mob; this.profile = profile; this.destination = destination; this.used = started = now;
            double seconds = 0.0D;
            for (BlockPos pos : cells) { states.put(pos, level.m_8055_(pos)); seconds = Math.max(seconds, profile.seconds(level, pos)); }
            // Duration in ticks of the slowest cell, at least 1. Example: 0.3 seconds gives
            // ceil(6.0) = 6 ticks.
            duration = Math.max(1L, (long) Math.ceil(seconds * 20.0D));
        }
        /**
         * Cell sets are compared without regard to order; states are compared by identity.
         */
        boolean matches(Profile next, Vec3 target, List<BlockPos> cells, ServerLevel level) {
            if (!profile.equals(next) || !states.keySet().equals(new LinkedHashSet<>(cells))) return false;
            for (Map.Entry<BlockPos, BlockState> entry : states.entrySet()) if (level.m_8055_(entry.getKey()) != entry.getValue()) return false;
            return true;
        }
        /**
         * Sends the stage only when it changed, giving each cell one id reused for the whole
         * break.
         */
        void cracks(int next) {
            if (next == stage) return;
            stage = next;
            for (BlockPos pos : states.keySet())
                ((ServerLevel) mob.m_9236_()).m_6801_(animationIds.computeIfAbsent(pos,
                        ignored -> allocateCrackId()), pos, next);
        }
        /**
         * Stage -1 removes each overlay, and its id is returned to the pool.
         */
        void clear() {
            for (Map.Entry<BlockPos, Integer> entry : animationIds.entrySet()) {
                ((ServerLevel) mob.m_9236_()).m_6801_(entry.getValue(), entry.getKey(), -1);
                CRACK_IDS.remove(entry.getValue());
            }
            animationIds.clear();
            stage = -1;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Pruning runs once per tick, at the end phase.
        if (event.phase != TickEvent.Phase.END) return;
        // Iterates a copy because clearWork removes from WORK.
        for (Map.Entry<Mob, Work> entry : List.copyOf(WORK.entrySet())) {
            Mob mob = entry.getKey(); Work work = entry.getValue();
            if (!mob.m_6084_() || mob.m_213877_() || mob.m_20159_()
                    || mob.m_9236_().m_46467_() > work.used + 2L) clearWork(mob);
        }
        TREE_PASSAGES.entrySet().removeIf(entry -> !entry.getKey().m_6084_()
                || entry.getKey().m_213877_()
                || entry.getKey().m_9236_().m_46467_() > entry.getValue().used + 2L);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing each Work removes overlays before the maps are emptied; the id cursor is reset
        // for the next server start.
        WORK.values().forEach(Work::clear);
        WORK.clear();
        CRACK_IDS.clear();
        nextCrackId = Integer.MIN_VALUE;
        DIRECT.clear();
        FALLBACK.clear();
        COMPLETED.clear();
        TREE_PASSAGES.clear();
    }
}
