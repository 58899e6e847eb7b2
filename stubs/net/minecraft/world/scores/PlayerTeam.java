// Stand-in for Minecraft's PlayerTeam (not the real class): a scoreboard team and the names of its members.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    @Override
    public String m_5758_() {
        return name;
    }

    void addPlayer(String player) {
        players.add(player);
    }

    void removePlayer(String player) {
        players.remove(player);
    }
}
