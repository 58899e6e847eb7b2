/*
 * Caches, per dimension and per cell-snapped search box, the ids of LivingEntity instances found
 * by one level query, so later calls with the same counter value in tick reuse them instead of
 * querying again. nearby resolves each cached id back to an entity, filters it against the exact
 * box and an optional owner UUID, and returns the survivors as a DistanceOrder keyed by
 * mob::m_20280_. The static event handlers pass the level to
 * CombatService.invalidateScanCandidates when a living entity joins or leaves or a server level
 * unloads. Counters feed Snapshot for measuring activity.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

/** Reuses one AABB entity scan for AI goals sharing a tick and search box. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class CombatScanCandidates {
    /**
     * Grid size in blocks used to snap boxes outward; e.g. an exact box from x=3.5 to x=20 becomes
     * cells 0..3, i.e. x=0 to x=24, so nearby searches share one key.
     */
    private static final int CELL = 8;
    /**
     * Once this many keys are cached, new scans are still made and returned but not stored, so the
     * map stays bounded without changing results.
     */
    private static final int MAX_ENTRIES = 512;
    private final Map<Key, int[]> entries = new HashMap<>();
    /**
     * Counter value the cached entries belong to; a different value from m_129921_ clears them.
     */
    private int tick = Integer.MIN_VALUE;
    private long queries, cacheHits, candidatesTested, eligibilityChecks, visibilityChecks;

    Iterable<LivingEntity> nearby(Mob mob, AABB exact) {
        return nearby(mob, exact, null);
    }

    /**
     * Drops candidates whose relation UUID equals the mob's, unless
     * MagePreviewService.preview(mob) is true or the mob has no relation UUID, in which case
     * nothing is excluded by owner.
     */
    Iterable<LivingEntity> combatCandidates(Mob mob, AABB exact) {
        UUID protectedOwner = MagePreviewService.preview(mob) ? null
                : ServerRelationHelper.getRelationUUID(mob);
        return nearby(mob, exact, protectedOwner);
    }

    private Iterable<LivingEntity> nearby(Mob mob, AABB exact, UUID protectedOwner) {
        var level = (ServerLevel) mob.m_9236_();
        int now = level.m_7654_().m_129921_();
        if (tick != now) { entries.clear(); tick = now; }
        // The query uses the snapped box, not exact, so the cached ids cover any exact box falling
        // in the same cells; exact is applied per candidate below.
        Key key = Key.containing(level.m_46472_(), exact);
        int[] ids = entries.get(key);
        if (ids == null) {
            queries++;
            List<LivingEntity> queried = level.m_45976_(LivingEntity.class, key.box());
            ids = new int[queried.size()];
            // Only ids are kept, and each call resolves them again through m_6815_, so an entity
            // gone since the scan gives no match or fails the checks below.
            for (int i = 0; i < ids.length; i++) ids[i] = queried.get(i).m_19879_();
            if (entries.size() < MAX_ENTRIES) entries.put(key, ids);
        } else cacheHits++;
        var result = new ArrayList<LivingEntity>(ids.length);
        for (int id : ids) {
            candidatesTested++;
            // These filters run on cache hits too, since the cached ids include every LivingEntity
            // in the snapped box, the calling mob among them.
            if (level.m_6815_(id) instanceof LivingEntity candidate
                    && candidate != mob && candidate.m_6084_() && !candidate.m_213877_()
                    && exact.m_82381_(candidate.m_20191_())
                    && (protectedOwner == null || !protectedOwner.equals(ServerRelationHelper.getRelationUUID(candidate)))) {
                result.add(candidate);
            }
        }
        // Distances are computed once here; sorting happens lazily as the caller iterates.
        return new DistanceOrder<>(result, mob::m_20280_);
    }

    void eligibilityCheck() { eligibilityChecks++; }
    void visibilityCheck() { visibilityChecks++; }

    /**
     * Removes only keys of the given dimension and leaves the tick counter unchanged.
     */
    void invalidate(ResourceKey<Level> dimension) {
        entries.keySet().removeIf(key -> key.dimension.equals(dimension));
    }

    Snapshot snapshot() { return new Snapshot(queries, cacheHits, candidatesTested, eligibilityChecks, visibilityChecks); }

    public record Snapshot(long queries, long cacheHits, long candidatesTested,
                           long eligibilityChecks, long visibilityChecks) {
        /**
         * Field-by-field difference between this snapshot and an earlier one.
         */
        public Snapshot subtract(Snapshot before) {
            return new Snapshot(queries - before.queries, cacheHits - before.cacheHits,
                    candidatesTested - before.candidatesTested, eligibilityChecks - before.eligibilityChecks,
                    visibilityChecks - before.visibilityChecks);
        }
    }

    private record Key(ResourceKey<Level> dimension,
                       int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        static Key containing(ResourceKey<Level> dimension, AABB box) {
            return new Key(dimension, floor(box.f_82288_), floor(box.f_82289_), floor(box.f_82290_),
                    ceil(box.f_82291_), ceil(box.f_82292_), ceil(box.f_82293_));
        }
        private static int floor(double value) { return (int) Math.floor(value / CELL); }
        private static int ceil(double value) { return (int) Math.ceil(value / CELL); }
        AABB box() {
            return new AABB(minX * (double) CELL, minY * (double) CELL, minZ * (double) CELL,
                    maxX * (double) CELL, maxY * (double) CELL, maxZ * (double) CELL);
        }
    }

    /**
     * Only LivingEntity arrivals in a ServerLevel trigger invalidation; client levels are ignored.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof LivingEntity && event.getLevel() instanceof ServerLevel level)
            CombatService.invalidateScanCandidates(level);
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof LivingEntity && event.getLevel() instanceof ServerLevel level)
            CombatService.invalidateScanCandidates(level);
    }

    @SubscribeEvent
    public static void unloaded(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) CombatService.invalidateScanCandidates(level);
    }
}
