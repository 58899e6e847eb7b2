/*
 * Remembers the order in which marker keys were clicked, using an increasing counter, and sorts
 * markers by it.
 */
package com.garmera.hywrecruitmentmanager.movement.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stable click-order state for waypoint markers. */
public final class WaypointOrder<K> {
    private final Map<K, Long> clicks = new LinkedHashMap<>();
    private long next;

    public void record(K key, boolean queued) {
        // A non-queued click starts a new sequence.
        if (!queued) clicks.clear();
        // Re-clicking a key gives it a newer number but keeps its original insertion slot in the
        // map.
        clicks.put(key, next++);
        // Beyond 128 keys, the earliest inserted key is evicted.
        if (clicks.size() > 128) clicks.remove(clicks.keySet().iterator().next());
    }

    public List<K> ordered(Collection<K> markers) {
        ArrayList<K> result = new ArrayList<>(markers);
        // Unclicked markers sort last; the sort is stable, so they keep their input order.
        result.sort(Comparator.comparingLong(marker -> clicks.getOrDefault(marker, Long.MAX_VALUE)));
        return List.copyOf(result);
    }

    public boolean contains(K key) { return clicks.containsKey(key); }
}
