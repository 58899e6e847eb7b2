/*
 * Counts render calls per entity when the JVM system property named in DIAGNOSTICS is true. frames
 * returns 0 otherwise, and the weak map does not keep entities alive.
 */
package com.garmera.hywrecruitmentmanager.combat.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

public final class ClientCombatPointMarkers {
    private static final boolean DIAGNOSTICS = Boolean.getBoolean("hyrm.rts1272");
    private static final Map<Entity, Integer> FRAMES = new WeakHashMap<>();
    private ClientCombatPointMarkers() {}
    public static void rendered(Entity entity) { if (DIAGNOSTICS) FRAMES.merge(entity, 1, Integer::sum); }
    public static int frames(Entity entity) { return FRAMES.getOrDefault(entity, 0); }
}
