/*
 * Unit ranks keyed by lowercase string ids. fromId matches exactly and throws
 * IllegalArgumentException otherwise, for example for "BOSS".
 */
package com.garmera.hywrecruitmentmanager.unit.data;

public enum UnitRank {
    NORMAL("normal"), BOSS("boss"), MINIBOSS("miniboss");

    private final String id;

    UnitRank(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static UnitRank fromId(String id) {
        for (var rank : values()) if (rank.id.equals(id)) return rank;
        throw new IllegalArgumentException("Unknown unit rank: " + id);
    }
}
