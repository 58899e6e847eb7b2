/*
 * Opens doors, trapdoors and fence gates for managed mobs and later closes them again once nobody
 * needs them. Each opening becomes a lease that is stored three ways: per level by position in
 * LEASES, per mob in OPENED, and in the round-robin queue CHECKS. Leases are created by
 * openForTerrain or by the per-mob tick and retired only through release. closeIfClear decides
 * when a lease's passage may shut, and it is called from the mob tick, the server tick and
 * shutdown. Two thread-locals expose context to hooks elsewhere: SEARCH names the mob whose path
 * search is running, and CLOSING names the lease currently being closed.
 */
package com.garmera.hywrecruitmentmanager.movement.navigation;

import com.garmera.hywrecruitmentmanager.breaking.BreakingRules;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.navigation.TrapdoorPathingHelper;
import ydmsama.hundred_years_war.main.entity.navigation.VerticalTraversalHelper;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class ManagedIronPassages {
    /**
     * Holds the mob passed to search for the duration of its task; read by actor and
     * usableTrapdoor.
     */
    private static final ThreadLocal<Mob> SEARCH = new ThreadLocal<>();
    /**
     * Set only while closeIfClear changes a block, so closingOwned can recognise that change as
     * this class's own.
     */
    private static final ThreadLocal<Lease> CLOSING = new ThreadLocal<>();
    /**
     * Weak keys, so a tracked mob or level does not keep its entries alive after it is otherwise
     * unreachable.
     */
    private static final Map<Mob, Set<BlockPos>> OPENED = new WeakHashMap<>();
    private static final Map<ServerLevel, Map<BlockPos, Lease>> LEASES = new WeakHashMap<>();
    /**
     * May still hold released leases; cleanup skips them, and a purge runs when the queue reaches
     * MAX_LEASES.
     */
    private static final ArrayDeque<Lease> CHECKS = new ArrayDeque<>();
    private static final int MAX_LEASES = 4096;
    private static final int CHECKS_PER_TICK = 64;
    /**
     * Counts active leases only: it rises when a lease is created and falls once in release,
     * guarded by the active flag.
     */
    private static int leaseCount;

    /**
     * One opened passage, keyed by its lower or root block; door marks a two-block door whose
     * upper block at pos plus one also counts as covered.
     */
    private static final class Lease {
        /**
         * Weak references, so a lease never keeps its level or opener loaded.
         */
        final WeakReference<ServerLevel> level;
        final WeakReference<Mob> opener;
        final BlockPos pos;
        final boolean door;
        /**
         * Cleared exactly once by release; every other method treats an inactive lease as dead.
         */
        boolean active = true;

        Lease(Mob mob, BlockPos pos, boolean door) {
            level = new WeakReference<>((ServerLevel) mob.m_9236_());
            opener = new WeakReference<>(mob);
            this.pos = pos.m_7949_();
            this.door = door;
        }
    }

    private ManagedIronPassages() {
    }

    public static Mob actor() {
        return SEARCH.get();
    }

    /**
     * Restores the previous actor rather than clearing it, so nested searches for different mobs
     * unwind correctly, even when the task throws.
     */
    public static <T> T search(Mob mob, Supplier<T> task) {
        Mob old = SEARCH.get();
        SEARCH.set(mob);
        try {
            return task.get();
        } finally {
            if (old == null) {
                SEARCH.remove();
            } else {
                SEARCH.set(old);
            }
        }
    }

    /**
     * Only answers true during a search, because the actor is taken from SEARCH rather than passed
     * in.
     */
    public static boolean usableTrapdoor(BlockState state) {
        Mob actor = SEARCH.get();
        return actor != null
            && NativeTemplateSettings.managed(actor)
            && ironTrapdoor(state)
            && NativeTemplateSettings.behavior(actor).openIronTrapdoors();
    }

    public static boolean ironDoor(BlockState state) {
        return state.m_60734_() instanceof DoorBlock && !state.m_204336_(BlockTags.f_13095_);
    }

    public static boolean ironTrapdoor(BlockState state) {
        return state.m_60734_() instanceof TrapDoorBlock
            && !state.m_204336_(BlockTags.f_13102_);
    }

    /**
     * Only iron doors and iron trapdoors are covered; any other block returns false.
     */
    public static boolean permitted(Mob actor, BlockState state) {
        EntityBehavior behavior = NativeTemplateSettings.behavior(actor);
        return ironDoor(state) ? behavior.openIronDoors()
            : ironTrapdoor(state) && behavior.openIronTrapdoors();
    }

    /**
     * Rejects blocks that lack the open property or are already open, then maps the block kind to
     * the matching behaviour flag.
     */
    public static boolean canOpenForTerrain(Mob actor, BlockState state) {
        if (!state.m_61138_(BlockStateProperties.f_61446_)
            || state.m_61143_(BlockStateProperties.f_61446_)) return false;
        EntityBehavior behavior = NativeTemplateSettings.behavior(actor);
        if (state.m_60734_() instanceof DoorBlock) {
            return ironDoor(state) ? behavior.openIronDoors() : behavior.openDoors();
        }
        if (state.m_60734_() instanceof TrapDoorBlock) {
            return ironTrapdoor(state) ? behavior.openIronTrapdoors() : behavior.openTrapdoors();
        }
        if (state.m_60734_() instanceof FenceGateBlock) return behavior.openFenceGates();
        return false;
    }

    /**
     * Opens a closed passage at pos for a managed mob and registers a lease, returning true only
     * when the block is open afterwards.
     */
    public static boolean openForTerrain(Mob actor, BlockPos pos) {
        if (!(actor.m_9236_() instanceof ServerLevel level)
            || !level.m_46805_(pos)
            || !NativeTemplateSettings.managed(actor)) return false;
        // Works on the position returned by BreakingRules.root, so the lease and later checks
        // share one key for the passage.
        pos = BreakingRules.root(level, pos);
        BlockState state = level.m_8055_(pos);
        if (!canOpenForTerrain(actor, state) || leaseCount >= MAX_LEASES) return false;
        // The context is exited in finally, so it is left even if setOpen throws.
        Object context = ManagedSpawnContext.enterNativeCallback(actor);
        boolean changed;
        try {
            changed = setOpen(actor, pos, state, true);
        } finally {
            ManagedSpawnContext.exitNativeCallback(context);
        }
        // setOpen reports true for a door without checking the result, so the block is read again
        // before a lease is made.
        if (!changed
            || !level.m_8055_(pos).m_61143_(BlockStateProperties.f_61446_)) return false;
        Map<BlockPos, Lease> leases = LEASES.get(level);
        Lease prior = leases == null ? null : leases.get(pos);
        // Retires an older lease at the same position first, keeping leaseCount in step with one
        // lease per position.
        if (prior != null) release(prior);
        if (CHECKS.size() >= MAX_LEASES) {
            CHECKS.removeIf(candidate -> !candidate.active);
        }
        Lease lease = new Lease(actor, pos, state.m_60734_() instanceof DoorBlock);
        LEASES.computeIfAbsent(level, ignored -> new HashMap<>()).put(lease.pos, lease);
        CHECKS.addLast(lease);
        leaseCount++;
        OPENED.computeIfAbsent(actor, ignored -> new HashSet<>()).add(lease.pos);
        return true;
    }

    public static boolean closingOwned(Level level, BlockPos pos) {
        Lease lease = CLOSING.get();
        return lease != null &&
            lease.active &&
            lease.level.get() == level &&
            (lease.pos.equals(pos) || lease.door && lease.pos.m_7494_().equals(pos));
    }

    /**
     * Each tick re-tests up to 8 passages this mob opened, then opens permitted iron passages near
     * its position and next path nodes.
     */
    public static void tick(Mob mob) {
        if (!(mob.m_9236_() instanceof ServerLevel level) || !NativeTemplateSettings.managed(mob)) return;
        Set<BlockPos> opened = OPENED.computeIfAbsent(mob, ignored -> new HashSet<>());
        // Re-test only a bounded batch of this mob's passages per tick.
        int checked = 0;
        // Iterates a copy because closeIfClear and release remove entries from the same set.
        for (BlockPos pos : List.copyOf(opened)) {
            if (checked++ >= 8) break;
            Map<BlockPos, Lease> leases = LEASES.get(level);
            Lease lease = leases == null ? null : leases.get(pos);
            // A position with no lease is stale and is dropped here, so the set does not grow.
            if (lease == null) {
                opened.remove(pos);
                continue;
            }
            closeIfClear(lease);
        }
        Path path = mob.m_21573_().m_26570_();
        if (path == null || path.m_77392_()) return;
        // Insertion order keeps the mob's own block and the one above first, then each upcoming
        // node with its neighbours; duplicates collapse.
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        positions.add(mob.m_20183_());
        positions.add(mob.m_20183_().m_7494_());
        // Covers at most three nodes from the current index, fewer near the path's end: at index 5
        // of 7 nodes only 5 and 6 are read.
        for (int i = path.m_77399_(); i < Math.min(path.m_77398_(), path.m_77399_() + 3); i++) {
            BlockPos pos = path.m_77396_(i);
            positions.add(pos);
            positions.add(pos.m_7494_());
            positions.add(pos.m_7495_());
        }
        for (BlockPos pos : positions) {
            if (!level.m_46805_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            // An iron trapdoor is only handled when a pathfinding-climbable block lies directly
            // below or above it.
            if (ironTrapdoor(state) &&
                !VerticalTraversalHelper.isPathfindingClimbable(mob.m_9236_().m_8055_(pos.m_7495_())) &&
                !VerticalTraversalHelper.isPathfindingClimbable(mob.m_9236_().m_8055_(pos.m_7494_()))) continue;
            // Passages whose centre, taken at the mob's own height, measures more than 4.0 away
            // are skipped.
            if (!permitted(mob, state) || mob.m_20275_(pos.m_123341_() + 0.5, mob.m_20186_(), pos.m_123343_() + 0.5) > 4.0) continue;
            // The upper half of a door is redirected to the half below, so both halves share one
            // lease.
            BlockPos panel = ironDoor(state) && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER
                ? pos.m_7495_() : pos;
            if (!level.m_46805_(panel)) continue;
            state = level.m_8055_(panel);
            Map<BlockPos, Lease> tracked = LEASES.get(level);
            Lease previous = tracked == null ? null : tracked.get(panel);
            // A lease whose block is already closed is released so a fresh one can replace it; a
            // lease still open is kept, and setOpen then returns false, so no duplicate is made.
            if (previous != null && !state.m_61143_(BlockStateProperties.f_61446_)) {
                release(previous);
            }
            if (leaseCount >= MAX_LEASES || !setOpen(mob, panel, state, true)) continue;
            if (CHECKS.size() >= MAX_LEASES) {
                CHECKS.removeIf(candidate -> !candidate.active);
            }
            Lease lease = new Lease(mob, panel, ironDoor(state));
            LEASES.computeIfAbsent(level, ignored -> new HashMap<>()).put(lease.pos, lease);
            CHECKS.addLast(lease);
            leaseCount++;
            opened.add(lease.pos);
        }
    }

    /**
     * Leaves the lease active when the passage is still needed or failed to close, so a later call
     * tries again.
     */
    private static void closeIfClear(Lease lease) {
        if (!lease.active) return;
        ServerLevel level = lease.level.get();
        if (level == null) {
            release(lease);
            return;
        }
        if (!level.m_46805_(lease.pos)) return;
        BlockState state = level.m_8055_(lease.pos);
        // Releases without closing when the block is no longer a door, trapdoor or gate, or when
        // its f_61448_ property is set.
        if ((!(state.m_60734_() instanceof DoorBlock)
            && !(state.m_60734_() instanceof TrapDoorBlock)
            && !(state.m_60734_() instanceof FenceGateBlock))
            || state.m_61138_(BlockStateProperties.f_61448_)
            && state.m_61143_(BlockStateProperties.f_61448_)) {
            release(lease);
            return;
        }
        if (!state.m_61143_(BlockStateProperties.f_61446_)) {
            release(lease);
            return;
        }
        // The opener keeps its passage open while it is alive, still present, in the same level
        // and within 4.0 of the centre.
        Mob opener = lease.opener.get();
        if (opener != null
            && !opener.m_213877_()
            && opener.m_6084_()
            && opener.m_9236_() == level
            && opener.m_20275_(
                lease.pos.m_123341_() + 0.5,
                opener.m_20186_(),
                lease.pos.m_123343_() + 0.5
            ) <= 4.0) return;
        // Keep the passage open while any living entity still overlaps it.
        AABB panel = new AABB(lease.pos);
        // For a door the box also takes in the block above, matching the upper half that
        // closingOwned accepts.
        if (lease.door) panel = panel.m_82363_(0.0, 1.0, 0.0);
        if (!level.m_6443_(
            LivingEntity.class,
            panel.m_82400_(0.25),
            body -> !body.m_213877_()
        ).isEmpty()) return;

        // The previous value is restored afterwards, so a closing nested inside another keeps the
        // outer lease visible.
        Lease previous = CLOSING.get();
        CLOSING.set(lease);
        try {
            if (state.m_60734_() instanceof DoorBlock door) {
                door.m_153165_(opener, level, state, lease.pos, false);
            } else if (state.m_60734_() instanceof FenceGateBlock) {
                level.m_7731_(lease.pos, state.m_61124_(BlockStateProperties.f_61446_, false), 3);
                level.m_5594_(null, lease.pos, SoundEvents.f_11872_, SoundSource.BLOCKS, 1f, 1f);
            } else {
                TrapdoorPathingHelper.setOpen(level, lease.pos, false);
            }
        } finally {
            if (previous == null) {
                CLOSING.remove();
            } else {
                CLOSING.set(previous);
            }
        }
        // Released only when the block really reads closed; otherwise the lease stays queued for
        // another attempt.
        if (!level.m_8055_(lease.pos).m_61143_(BlockStateProperties.f_61446_)) release(lease);
    }

    /**
     * Idempotent: a second call returns at once, so leaseCount can never be decremented twice for
     * one lease.
     */
    private static void release(Lease lease) {
        if (!lease.active) return;
        lease.active = false;
        leaseCount--;
        ServerLevel level = lease.level.get();
        Map<BlockPos, Lease> leases = level == null ? null : LEASES.get(level);
        if (leases != null) {
            // The two-argument remove drops the entry only if it still maps to this lease, so a
            // newer lease at the same position survives.
            leases.remove(lease.pos, lease);
            if (leases.isEmpty()) LEASES.remove(level);
        }
        Mob opener = lease.opener.get();
        Set<BlockPos> opened = opener == null ? null : OPENED.get(opener);
        if (opened != null) opened.remove(lease.pos);
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof Mob mob)
            || !(event.getLevel() instanceof ServerLevel level)) return;
        Set<BlockPos> opened = OPENED.remove(mob);
        Map<BlockPos, Lease> leases = LEASES.get(level);
        if (opened == null || leases == null) return;
        for (BlockPos pos : opened) {
            Lease lease = leases.get(pos);
            if (lease != null && lease.opener.get() == mob) lease.opener.clear();
        }
    }

    @SubscribeEvent
    public static void cleanup(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        int limit = Math.min(CHECKS_PER_TICK, CHECKS.size());
        for (int i = 0; i < limit; i++) {
            Lease lease = CHECKS.removeFirst();
            if (!lease.active) continue;
            closeIfClear(lease);
            if (lease.active) CHECKS.addLast(lease);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Try to close every tracked passage before shutdown, regardless of its opener.
        for (Lease lease : List.copyOf(CHECKS)) {
            lease.opener.clear();
            closeIfClear(lease);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        OPENED.clear();
        LEASES.clear();
        CHECKS.clear();
        leaseCount = 0;
        SEARCH.remove();
        CLOSING.remove();
    }

    /**
     * Returns false without acting when the block is already in the requested state; for doors
     * true means only that the change was requested.
     */
    private static boolean setOpen(Mob mob, BlockPos pos, BlockState state, boolean open) {
        if (state.m_60734_() instanceof DoorBlock door) {
            if (state.m_61143_(DoorBlock.f_52727_) == open) return false;
            door.m_153165_(mob, mob.m_9236_(), state, pos, open);
            return true;
        }
        if (state.m_60734_() instanceof TrapDoorBlock) {
            if (state.m_61143_(TrapDoorBlock.f_57514_) == open) return false;
            return TrapdoorPathingHelper.setOpen(mob.m_9236_(), pos, open);
        }
        if (state.m_60734_() instanceof FenceGateBlock) {
            if (state.m_61143_(BlockStateProperties.f_61446_) == open) return false;
            // Flag 3 is passed with the new state, and the open or close sound plays only if the
            // level reports the block changed.
            boolean changed = mob.m_9236_().m_7731_(
                pos,
                state.m_61124_(BlockStateProperties.f_61446_, open),
                3
            );
            if (changed) {
                mob.m_9236_().m_5594_(
                    null,
                    pos,
                    open ? SoundEvents.f_11873_ : SoundEvents.f_11872_,
                    SoundSource.BLOCKS,
                    1f,
                    1f
                );
            }
            return changed;
        }
        return false;
    }
}
