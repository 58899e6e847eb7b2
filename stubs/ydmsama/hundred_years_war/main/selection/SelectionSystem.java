// Stand-in for the Hundred Years War mod's SelectionSystem (not the real class): each player's selected units and numbered squads.
package ydmsama.hundred_years_war.main.selection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SelectionSystem {
    public static class Squad {
        private final List<UUID> entityUUIDs;

        public Squad(List<UUID> entityUUIDs) {
            this.entityUUIDs = new ArrayList<>(entityUUIDs);
        }

        public List<UUID> getEntityUUIDs() {
            return entityUUIDs;
        }
    }

    private static final Map<UUID, List<Squad>> SQUADS = new ConcurrentHashMap<>();
    private static final Map<UUID, List<UUID>> SELECTED = new ConcurrentHashMap<>();

    private SelectionSystem() {
    }

    /** Player id to that player's squads by number (squad n at index n). */
    public static Map<UUID, List<Squad>> getSquads() {
        return SQUADS;
    }

    /** The units a player has selected, as the client last reported them. */
    public static List<UUID> getSelected(UUID player) {
        return SELECTED.getOrDefault(player, List.of());
    }

    public static void setSelected(UUID player, List<UUID> units) {
        SELECTED.put(player, List.copyOf(units));
    }
}
