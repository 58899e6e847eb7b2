// Stand-in for the Hundred Years War mod's TeamRelationData (not the real class): a named team of players and their roles.
package ydmsama.hundred_years_war.main.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class TeamRelationData {
    private final UUID teamId;
    private String teamName;
    private final Map<UUID, String> members = new LinkedHashMap<>();

    public TeamRelationData(UUID teamId, String teamName) {
        this.teamId = teamId;
        this.teamName = teamName;
    }

    public UUID getTeamId() {
        return teamId;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    /** Member id to role ("leader", "member"). */
    public Map<UUID, String> getAllMembers() {
        return Collections.unmodifiableMap(members);
    }

    public void addMember(UUID player, String role) {
        members.put(player, role);
    }

    public void removeMember(UUID player) {
        members.remove(player);
    }
}
