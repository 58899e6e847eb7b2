package com.garmera.hywrecruitmentmanager.selection.network;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Keeps selection UI traffic bounded to a server-authoritative pair of
 * semantically replaceable snapshots: one being processed in the current tick
 * and one newest request deferred to the next server tick.
 */
final class SelectionRequestQueue {
    private final Map<UUID, Slot> players = new HashMap<>();

    /**
     * The first request in a tick runs at once. Later ones that tick replace the pending request.
     * Three requests at tick 100 run the first and keep only the third for tick 101.
     */
    Optional<SelectionRequest> submit(UUID playerId, int tick, SelectionRequest request) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(request, "request");
        Slot previous = players.get(playerId);
        if (previous != null && previous.processedTick() == tick) {
            players.put(playerId, new Slot(tick, request));
            return Optional.empty();
        }
        // A null pending value records that this tick already processed a request.
        players.put(playerId, new Slot(tick, null));
        return Optional.of(request);
    }

    Optional<SelectionRequest> poll(UUID playerId, int tick) {
        Slot previous = players.get(playerId);
        // A pending request never runs in the tick that already processed one.
        if (previous == null || previous.pending() == null || previous.processedTick() == tick) {
            return Optional.empty();
        }
        players.put(playerId, new Slot(tick, null));
        return Optional.of(previous.pending());
    }

    void forget(UUID playerId) {
        players.remove(playerId);
    }

    void clear() {
        players.clear();
    }

    private record Slot(int processedTick, SelectionRequest pending) {
    }
}
