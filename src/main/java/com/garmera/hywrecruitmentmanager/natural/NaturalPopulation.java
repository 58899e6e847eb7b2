/*
 * Keeps world-saved bookkeeping for natural spawns: which rule each unit UUID belongs to, a
 * per-rule count, and a map from replaced leaders to their successors. get loads the data, or
 * creates it empty, under the name "hyrm_natural_population". Only entries and leaderReplacements
 * are written to disk; counts is rebuilt from entries on load and then kept in step by add and
 * remove. Each mutator marks the data dirty only when a stored value actually changes.
 */
package com.garmera.hywrecruitmentmanager.natural;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class NaturalPopulation extends SavedData {
    /**
     * Unit UUID to rule id; this is the only source that counts is derived from.
     */
    private final Map<UUID, String> entries = new HashMap<>();
    /**
     * Invariant: each value equals the number of entries mapped to that rule, and a rule with no
     * entries has no key.
     */
    private final Map<String, Integer> counts = new HashMap<>();
    /**
     * Maps a replaced leader to its successor; resolveLeader flattens chains so lookups stay
     * short.
     */
    private final Map<UUID, UUID> leaderReplacements = new HashMap<>();
    public static NaturalPopulation get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(NaturalPopulation::load, NaturalPopulation::new, "hyrm_natural_population");
    }
    private static NaturalPopulation load(CompoundTag tag) {
        var result = new NaturalPopulation();
        // Reads a list of compound tags; an item without "id" is skipped.
        var list = tag.m_128437_("units", 10);
        for (int i = 0; i < list.size(); i++) {
            var item = list.m_128728_(i);
            if (item.m_128403_("id")) result.entries.put(item.m_128342_("id"), item.m_128461_("rule"));
        }
        // For example, three units stored under rule "a" rebuild counts as a=3.
        result.entries.values().forEach(id -> result.counts.merge(id, 1, Integer::sum));
        var replacements = tag.m_128437_("leaderReplacements", 10);
        for (int i = 0; i < replacements.size(); i++) {
            var item = replacements.m_128728_(i);
            if (item.m_128403_("from") && item.m_128403_("to"))
                result.leaderReplacements.put(item.m_128342_("from"), item.m_128342_("to"));
        }
        return result;
    }
    public int count(String rule) { return counts.getOrDefault(Objects.requireNonNull(rule), 0); }
    /**
     * Adding the same unit again with the same rule changes nothing; moving a unit from "a" to "b"
     * decrements a and increments b.
     */
    public void add(UUID id, String rule) {
        var previous = entries.put(id, rule);
        if (!Objects.equals(previous, rule)) {
            decrement(previous);
            counts.merge(rule, 1, Integer::sum);
            m_77762_();
        }
    }
    public void remove(UUID id) {
        var previous = entries.remove(id);
        if (previous != null) {
            decrement(previous);
            m_77762_();
        }
    }
    private void decrement(String rule) {
        // Removes the key instead of storing 0, and ignores a rule that is not present.
        if (rule != null) counts.computeIfPresent(rule, (id, count) -> count == 1 ? null : count - 1);
    }
    public void replaceLeader(UUID previous, UUID next) {
        Objects.requireNonNull(previous);
        Objects.requireNonNull(next);
        // Resolves next first, so the stored target is the end of next's chain. For example, with
        // B→C already stored, replaceLeader(A, B) stores A→C. A cycle (null) or a chain that ends
        // at previous stores nothing, which avoids a self-loop.
        var destination = resolveLeader(next);
        if (destination == null || destination.equals(previous)) return;
        if (!Objects.equals(leaderReplacements.put(previous, destination), destination)) m_77762_();
    }
    /**
     * Returns the leader itself when it has no replacement, and null when its chain loops.
     */
    public UUID resolveLeader(UUID leader) {
        var current = Objects.requireNonNull(leader);
        var visited = new LinkedHashSet<UUID>();
        // Follow the replacement chain; a repeated leader means a cycle
        while (leaderReplacements.containsKey(current)) {
            if (!visited.add(current)) return null;
            current = leaderReplacements.get(current);
        }
        // Point every visited leader straight at the final one
        for (var old : visited) {
            // For example, A→B and B→C resolve to C and are rewritten as A→C and B→C; only A's
            // changed entry marks the data dirty.
            if (!Objects.equals(leaderReplacements.put(old, current), current)) m_77762_();
        }
        return current;
    }
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        var list = new ListTag();
        entries.forEach((id, rule) -> { var item = new CompoundTag(); item.m_128362_("id", id); item.m_128359_("rule", rule); list.add(item); });
        tag.m_128365_("units", list);
        var replacements = new ListTag();
        leaderReplacements.forEach((from, to) -> { var item = new CompoundTag(); item.m_128362_("from", from); item.m_128362_("to", to); replacements.add(item); });
        tag.m_128365_("leaderReplacements", replacements);
        return tag;
    }
}
