/*
 * Keeps a client-side table of carrier snapshots from the network, keyed by entity UUID, and
 * answers autonomy and unload-point queries from it. Every entry point first calls world(), which
 * empties the table whenever the client level object changes. accept() stores only snapshots whose
 * dimension matches the current level. Lookups also require the snapshot id to equal the entity's
 * m_19879_() and the entity to belong to the observed level.
 */
package com.garmera.hywrecruitmentmanager.mounts.client;

import com.garmera.hywrecruitmentmanager.mounts.network.CarrierStateNetwork;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Client mirror of server carrier state (unload point, autonomous flag). */
public final class CarrierState {

    private static final int MAX_ENTRIES = 4096;
    private static final Map<UUID, CarrierStateNetwork.Snapshot> STATES = new LinkedHashMap<>();
    private static ClientLevel observed;

    private CarrierState() {}

    private static void world() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != observed) {
            STATES.clear();
            observed = current;
        }
    }

    /** Accept only the snapshot owned by the client's current dimension. */
    public static void accept(CarrierStateNetwork.Snapshot state) {
        world();
        if (observed == null
                || !observed.m_46472_().m_135782_().equals(state.dimension())) return;
        // With 4096 entries held and a new UUID arriving, the first key in insertion order is
        // evicted. Re-putting a UUID that is already present keeps its original position.
        if (STATES.size() >= MAX_ENTRIES && !STATES.containsKey(state.uuid()))
            STATES.remove(STATES.keySet().iterator().next());
        STATES.put(state.uuid(), state);
    }

    private static CarrierStateNetwork.Snapshot state(Entity entity) {
        world();
        CarrierStateNetwork.Snapshot s = STATES.get(entity.m_20148_());
        return s != null && s.id() == entity.m_19879_()
                && entity.m_9236_() == observed ? s : null;
    }

    /** Whether the carrier is autonomous and its first passenger is a mob. */
    public static boolean autonomous(Entity entity) {
        CarrierStateNetwork.Snapshot s = state(entity);
        return s != null && s.autonomous()
                && !entity.m_20197_().isEmpty()
                && entity.m_20197_().get(0) instanceof Mob;
    }

    /** Unload point of the carrier, or null when unset/unknown. */
    public static Vec3 unload(Entity entity) {
        CarrierStateNetwork.Snapshot s = state(entity);
        return s == null ? null : s.unload();
    }
}
