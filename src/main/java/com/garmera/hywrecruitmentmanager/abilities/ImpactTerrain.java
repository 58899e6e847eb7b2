/*
 * Keeps a saved, per-level record of blocks placed temporarily and puts the earlier block back
 * once each one expires. temporary() places the block and stores the previous and placed states as
 * NBT, with an expiry game time. At the end of each server level tick, tick() restores up to 64
 * expired entries. LEVELS caches each level's data from level load or first use until unload, and
 * tick() only acts on levels already in that cache. The save method writes the entries as a list,
 * and load reads them back.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class ImpactTerrain extends SavedData {
    private static final String KEY = "hyrm_impact_terrain";
    /**
     * Keyed weakly by level, and unload also removes entries explicitly, so a level's data is not
     * held after the level goes away.
     */
    private static final Map<ServerLevel, ImpactTerrain> LEVELS = new WeakHashMap<>();

    private record Entry(BlockPos pos, CompoundTag oldState, CompoundTag placed, long expires) {}
    /**
     * Insertion order is kept, so tick() scans the oldest placements first and save and load keep
     * the same order; keying by position allows one entry per block.
     */
    private final Map<BlockPos, Entry> entries = new LinkedHashMap<>();

    private ImpactTerrain() {}
    private static ImpactTerrain load(CompoundTag tag) {
        ImpactTerrain result = new ImpactTerrain();
        // 10 = compound tag type
        for (Tag t : tag.m_128437_("entries", 10)) {
            CompoundTag e = (CompoundTag) t;
            // Entries beyond 4096, the same cap temporary() enforces, are dropped when loading.
            if (result.entries.size() >= 4096) break;
            BlockPos pos = BlockPos.m_122022_(e.m_128454_("pos"));
            result.entries.put(pos, new Entry(pos, e.m_128469_("old"), e.m_128469_("placed"), e.m_128454_("expires")));
        }
        return result;
    }

    private static ImpactTerrain get(ServerLevel level) {
        // Loads the saved data stored under KEY, or creates it, only once per level while that
        // level is cached.
        return LEVELS.computeIfAbsent(level, l -> l.m_8895_().m_164861_(ImpactTerrain::load, ImpactTerrain::new, KEY));
    }

    // Places a block that is reverted once the given game time is reached; only replaces air or replaceable blocks.
    public static boolean temporary(ServerLevel level, BlockPos pos, BlockState state, long expires) {
        ImpactTerrain data = get(level);
        // Rejects the request when the store is full, when the position is already tracked (so the
        // first recorded old state is never overwritten), when the level checks fail, or when the
        // position holds a block entity.
        if (data.entries.size() >= 4096 || data.entries.containsKey(pos)
                || !level.m_46805_(pos) || level.m_151570_(pos) || level.m_7702_(pos) != null) return false;
        BlockState old = level.m_8055_(pos);
        if (!old.m_60795_() && !old.m_247087_()) return false;
        if (!level.m_7731_(pos, state, 3)) return false;
        data.entries.put(pos.m_7949_(), new Entry(pos.m_7949_(), NbtUtils.m_129202_(old), NbtUtils.m_129202_(state), expires));
        // Marks the data dirty so the new entry is written on the next save.
        data.m_77762_();
        return true;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Entry e : entries.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("pos", e.pos.m_121878_());
            // These keys must match the ones load() reads.
            t.m_128365_("old", e.oldState); t.m_128365_("placed", e.placed); t.m_128356_("expires", e.expires);
            list.add(t);
        }
        tag.m_128365_("entries", list);
        return tag;
    }

    @SubscribeEvent public static void loaded(LevelEvent.Load e) { if (e.getLevel() instanceof ServerLevel l) get(l); }
    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.level instanceof ServerLevel level)) return;
        // A plain lookup rather than get(), so ticking never creates data for a level.
        ImpactTerrain data = LEVELS.get(level);
        if (data == null || data.entries.isEmpty()) return;
        // Restore at most 64 expired blocks per tick; the original block is only put back if the placed one is still there.
        int budget = 64;
        Iterator<Entry> iterator = data.entries.values().iterator();
        while (iterator.hasNext() && budget > 0) {
            Entry entry = iterator.next();
            // Unexpired or skipped entries stay in the map and use no budget; with expires 1000,
            // game time 999 skips the entry and 1000 restores it.
            if (entry.expires > level.m_46467_() || !level.m_46805_(entry.pos)) continue;
            budget--;
            CompoundTag current = NbtUtils.m_129202_(level.m_8055_(entry.pos));
            // If the block has changed since placement, for example it was broken, the old state
            // is not written back.
            if (current.equals(entry.placed) && level.m_7702_(entry.pos) == null) {
                BlockState old = NbtUtils.m_247651_(level.m_9598_().m_255025_(Registries.f_256747_), entry.oldState);
                level.m_7731_(entry.pos, old, 3);
            }
            // The entry is dropped whether or not it was restored, so a changed block is never
            // retried.
            iterator.remove();
            data.m_77762_();
        }
    }
    @SubscribeEvent public static void unload(LevelEvent.Unload e) { if (e.getLevel() instanceof ServerLevel l) LEVELS.remove(l); }
}
