/*
 * Checks that every MovementAction maps to a wire id that fromWireId maps back to the same action,
 * and that fromWireId(255) throws IllegalArgumentException.
 */
package com.garmera.hywrecruitmentmanager.movement.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MovementActionTest {
    @Test
    void wireIdsRoundTripAndUnknownIdsAreRejected() {
        for (MovementAction action : MovementAction.values())
            assertEquals(action, MovementAction.fromWireId(action.wireId()));
        assertThrows(IllegalArgumentException.class, () -> MovementAction.fromWireId(255));
    }
}
