/*
 * Decides whether a block may be cleared as part of a tree. A breakable leaf passes at once. A log
 * starts a breadth-first flood over its 26 neighbours, bounded by a log cap, a read budget and a
 * box around the origin. It passes only if the whole connected log cluster is explored and touches
 * enough natural leaves. permits builds a fresh Probe on each call, while reusing one Probe shares
 * its result map, so every log of a cluster classified once is answered from the cache.
 */
package com.garmera.hywrecruitmentmanager.breaking;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class TreeClearingRules {
    /**
     * Finding a 129th log in the cluster (origin included) rejects the origin at once.
     */
    private static final int MAX_LOGS = 128;
    /**
     * Budget of block-state reads for one flood, counting the origin's own read.
     */
    private static final int MAX_READS = 4096;
    /**
     * Neighbours more than 8 blocks from the origin in x or z, or 32 in y, are never read, so the
     * flood stays in a 17 by 65 by 17 box.
     */
    private static final int HORIZONTAL_RADIUS = 8;
    private static final int VERTICAL_RADIUS = 32;

    private TreeClearingRules() {}

    public static boolean permits(ServerLevel level, BlockPos origin) {
        return new Probe(level).permits(origin);
    }

    public static final class Probe {
        private final ServerLevel level;
        /**
         * Keyed by each position's long key; fully explored clusters store one entry per log, not
         * only for the position asked about.
         */
        private final Map<Long, Boolean> results = new HashMap<>();

        public Probe(ServerLevel level) { this.level = level; }

        public boolean permits(BlockPos origin) {
            // A cached answer returns without touching the level.
            Boolean known = results.get(origin.m_121878_());
            if (known != null) return known;
            boolean result = classify(origin);
            results.put(origin.m_121878_(), result);
            return result;
        }

        // Leaves always pass; a log passes only if its connected log cluster stays
        // small and bounded and touches enough natural leaves to look like a tree.
        private boolean classify(BlockPos origin) {
            if (!available(level, origin)) return false;
            BlockState originState = level.m_8055_(origin);
            if (!breakable(level, origin, originState)) return false;
            if (naturalLeaf(originState)) return true;
            // breakable already required one of the two tags, so what reaches here is a log or a
            // leaf whose LeavesBlock.f_54419_ property is true; only the log goes on.
            if (!originState.m_204336_(BlockTags.f_13106_)) return false;

            ArrayDeque<BlockPos> pending = new ArrayDeque<>();
            Set<Long> examined = new HashSet<>();
            Set<Long> component = new HashSet<>();
            component.add(origin.m_121878_());
            pending.add(origin.m_7949_());
            examined.add(origin.m_121878_());
            // reads starts at 1 for the origin, logs at 1 for the origin itself.
            int reads = 1;
            int logs = 1;
            int leaves = 0;
            boolean topBoundary = false;
            BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
            // Stops when the queue empties or the read budget is used up; the check after the loop
            // tells these apart.
            while (!pending.isEmpty() && reads < MAX_READS) {
                BlockPos current = pending.removeFirst();
                // All 26 neighbours, diagonals included, so logs touching only at an edge or
                // corner still join the cluster.
                for (int y = -1; y <= 1; y++) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                    if (x == 0 && y == 0 && z == 0) continue;
                    probe.m_122178_(current.m_123341_() + x, current.m_123342_() + y, current.m_123343_() + z);
                    // examined.add returns false for a position seen before, so each position is
                    // read at most once; positions outside the box are never added to examined.
                    if (Math.abs(probe.m_123341_() - origin.m_123341_()) > HORIZONTAL_RADIUS
                            || Math.abs(probe.m_123343_() - origin.m_123343_()) > HORIZONTAL_RADIUS
                            || Math.abs(probe.m_123342_() - origin.m_123342_()) > VERTICAL_RADIUS
                            || !examined.add(probe.m_121878_())) continue;
                    // Positions failing available are skipped without spending a read.
                    if (!available(level, probe)) continue;
                    // Going past the budget mid-scan rejects with nothing cached.
                    if (++reads > MAX_READS) return false;
                    BlockState state = level.m_8055_(probe);
                    if (!breakable(level, probe, state)) continue;
                    if (naturalLeaf(state)) {
                        // Leaves are only counted, never queued, so the flood travels through logs
                        // alone.
                        leaves++;
                    } else if (state.m_204336_(BlockTags.f_13106_)) {
                        if (++logs > MAX_LOGS) return false;
                        pending.addLast(probe.m_7949_());
                        component.add(probe.m_121878_());
                        // Set when a log sits straight above or below a queued log (same x and z,
                        // y of plus or minus one, since the centre was skipped).
                        if (x == 0 && z == 0) topBoundary = true;
                    }
                }
            }

            // Leftover queue entries mean the loop stopped because reads reached exactly 4096, so
            // the cluster is unfinished and is rejected.
            if (!pending.isEmpty()) return false;
            // A cluster with a vertically stacked log pair needs 4 leaves, any other needs 8; for
            // example 5 leaves pass with a stacked pair but fail for a single log.
            boolean permitted = leaves >= (topBoundary ? 4 : 8);
            // Every log in the cluster, origin included, gets the same answer, so later permits
            // calls on them skip the flood.
            component.forEach(key -> results.put(key, permitted));
            return permitted;
        }
    }

    /**
     * A position counts only when the first level check is false and the other two are true.
     */
    private static boolean available(ServerLevel level, BlockPos pos) {
        return !level.m_151570_(pos) && level.m_6857_().m_61937_(pos) && level.m_46805_(pos);
    }

    /**
     * Only blocks with one of the two tags qualify, and only with a hardness that is zero or more
     * and finite; a negative, NaN or infinite value rejects.
     */
    private static boolean breakable(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.m_204336_(BlockTags.f_13106_) && !state.m_204336_(BlockTags.f_13035_)) return false;
        float hardness = state.m_60800_(level, pos);
        return hardness >= 0f && Float.isFinite(hardness);
    }

    /**
     * A leaf is natural when its state lacks property LeavesBlock.f_54419_ or holds it as false.
     */
    private static boolean naturalLeaf(BlockState state) {
        return state.m_204336_(BlockTags.f_13035_)
                && (!state.m_61138_(LeavesBlock.f_54419_) || !state.m_61143_(LeavesBlock.f_54419_));
    }
}
