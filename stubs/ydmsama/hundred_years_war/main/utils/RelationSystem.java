// Stand-in for the Hundred Years War mod's RelationSystem (not the real class): the relations between players and the HYW teams, held in memory.
package ydmsama.hundred_years_war.main.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RelationSystem {
    public enum RelationType {
        NEUTRAL,
        FRIENDLY,
        HOSTILE,
        CONTROL
    }

    private static final Map<UUID, Map<UUID, RelationType>> RELATIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, TeamRelationData> TEAMS = Collections.synchronizedMap(new LinkedHashMap<>());

    private RelationSystem() {
    }

    /** How from regards to; an owner controls itself, unset pairs are neutral. */
    public static RelationType getRelation(UUID from, UUID to) {
        if (from == null || to == null) {
            return RelationType.NEUTRAL;
        }
        if (from.equals(to)) {
            return RelationType.CONTROL;
        }
        return RELATIONS.getOrDefault(from, Map.of()).getOrDefault(to, RelationType.NEUTRAL);
    }

    public static void setRelation(UUID from, UUID to, RelationType relation) {
        if (relation == null || relation == RelationType.NEUTRAL) {
            Map<UUID, RelationType> row = RELATIONS.get(from);
            if (row != null) {
                row.remove(to);
            }
            return;
        }
        RELATIONS.computeIfAbsent(from, ignored -> new ConcurrentHashMap<>()).put(to, relation);
    }

    public static Map<UUID, TeamRelationData> getAllTeams() {
        synchronized (TEAMS) {
            return Map.copyOf(TEAMS);
        }
    }

    public static TeamRelationData getTeamRelationData(UUID teamId) {
        return teamId == null ? null : TEAMS.get(teamId);
    }

    public static TeamRelationData createTeam(String name, UUID leader) {
        TeamRelationData team = new TeamRelationData(UUID.randomUUID(), name);
        team.addMember(leader, "leader");
        TEAMS.put(team.getTeamId(), team);
        return team;
    }

    public static void removeTeam(UUID teamId) {
        TEAMS.remove(teamId);
    }

    /** Forgets every relation and team (a fresh world). */
    public static void clear() {
        RELATIONS.clear();
        TEAMS.clear();
    }
}
