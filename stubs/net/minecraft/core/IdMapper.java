// Stand-in for Minecraft's IdMapper (not the real class): sequential int ids for objects, both ways.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class IdMapper<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public synchronized void m_122664_(T value) {
        // Repeats keep their id, unlike Minecraft's.
        if (ids.containsKey(value)) return;
        ids.put(value, byId.size());
        byId.add(value);
    }

    public synchronized int m_7447_(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public synchronized T m_7942_(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }
}
