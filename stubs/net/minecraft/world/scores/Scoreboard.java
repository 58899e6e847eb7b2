// Stand-in for Minecraft's Scoreboard (not the real class): teams by name and each scoreboard name's team.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam m_83489_(String name) {
        return teamsByName.get(name);
    }

    public PlayerTeam m_83492_(String name) {
        if (teamsByName.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teamsByName.put(name, team);
        return team;
    }

    public Collection<PlayerTeam> m_83491_() {
        return Collections.unmodifiableCollection(teamsByName.values());
    }

    public PlayerTeam m_83500_(String player) {
        return teamsByPlayer.get(player);
    }

    /**
     * Only this scoreboard's map records the membership; unlike Minecraft, the team's own player
     * collection is not given the name.
     */
    public boolean m_6546_(String player, PlayerTeam team) {
        m_83495_(player);
        teamsByPlayer.put(player, team);
        return true;
    }

    public boolean m_83495_(String player) {
        return teamsByPlayer.remove(player) != null;
    }
}
