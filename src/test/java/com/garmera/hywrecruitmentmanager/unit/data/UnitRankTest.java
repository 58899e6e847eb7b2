/*
 * Each UnitRank round-trips through its id, and fromId is case-sensitive: "BOSS" throws
 * IllegalArgumentException, while the unit rules test enlists with "boss".
 */
package com.garmera.hywrecruitmentmanager.unit.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UnitRankTest {
    @Test
    void idsRoundTripAndUnknownIdsAreRejected() {
        for (UnitRank rank : UnitRank.values()) assertEquals(rank, UnitRank.fromId(rank.id()));
        assertThrows(IllegalArgumentException.class, () -> UnitRank.fromId("BOSS"));
    }
}
