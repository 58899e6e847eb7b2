// Stand-in for Minecraft's PlayerTeam (not the real class): a scoreboard team and the names of its members.
package net.minecraft.world.scores;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    @Override
    public String m_5758_() {
        return name;
    }
}
