/*
 * Checks that every UnitCategory's id maps back to the same constant through fromId, fixes
 * RANGED_CAVALRY's id as ranged_cavalry, and expects fromId to throw IllegalArgumentException for
 * an unknown id and for null.
 */
package com.garmera.hywrecruitmentmanager.unit.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UnitCategoryTest {
    @Test
    void idsRoundTripAndUnknownIdsAreRejected() {
        for (UnitCategory category : UnitCategory.values()) assertEquals(category, UnitCategory.fromId(category.id()));
        assertEquals("ranged_cavalry", UnitCategory.RANGED_CAVALRY.id());
        assertThrows(IllegalArgumentException.class, () -> UnitCategory.fromId("archers"));
        assertThrows(IllegalArgumentException.class, () -> UnitCategory.fromId(null));
    }
}
