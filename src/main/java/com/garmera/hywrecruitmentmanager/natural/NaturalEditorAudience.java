/*
 * Tracks which player IDs have the natural-spawn editor open and chooses who receives an update.
 * recipients walks the connected players, drops viewers that are no longer authorized or
 * connected, and returns the authorized open viewers other than the sender.
 */
package com.garmera.hywrecruitmentmanager.natural;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

final class NaturalEditorAudience {
    private final Set<UUID> viewers = new HashSet<>();

    void open(UUID id) {
        viewers.add(id);
    }

    void close(UUID id) {
        viewers.remove(id);
    }

    void clear() {
        viewers.clear();
    }

    <T> List<T> recipients(Collection<T> connected, Function<T, UUID> identity,
                           Predicate<T> authorized, UUID sender) {
        ArrayList<T> result = new ArrayList<>();
        HashSet<UUID> online = new HashSet<>();
        for (T viewer : connected) {
            UUID id = identity.apply(viewer);
            online.add(id);
            if (!viewers.contains(id)) {
                continue;
            }
            if (!authorized.test(viewer)) {
                viewers.remove(id);
                continue;
            }
            if (!id.equals(sender)) {
                result.add(viewer);
            }
        }
        // Viewers missing from connected are pruned here, so a disconnected player must reopen the
        // editor.
        viewers.retainAll(online);
        return List.copyOf(result);
    }
}
