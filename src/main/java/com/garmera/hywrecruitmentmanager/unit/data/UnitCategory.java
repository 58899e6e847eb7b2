/*
 * Each category carries a fixed string id; id() gives it, and fromId scans the constants for a
 * match.
 */
package com.garmera.hywrecruitmentmanager.unit.data;

/** Kind of managed unit; ids equal HYW's recruitment category ids. */
public enum UnitCategory {
    MELEE_INFANTRY("melee_infantry"), MELEE_CAVALRY("melee_cavalry"), RANGED_INFANTRY("ranged_infantry"),
    RANGED_CAVALRY("ranged_cavalry"), SIEGE("siege"), WORKER("worker"), SPECIAL("special"), GENERIC("generic");

    private final String id;

    UnitCategory(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static UnitCategory fromId(String id) {
        // The match is exact and case-sensitive: "siege" gives SIEGE, while "Siege" or null throws
        // IllegalArgumentException.
        for (var category : values()) if (category.id.equals(id)) return category;
        throw new IllegalArgumentException("Unknown unit category: " + id);
    }
}
