/*
 * Movement commands with fixed integer wire ids. fromWireId scans all constants and throws
 * IllegalArgumentException for an id none holds, such as 5.
 */
package com.garmera.hywrecruitmentmanager.movement.data;

public enum MovementAction {
    /**
     * The ids are explicit, so reordering the constants keeps each id.
     */
    MOVE(0), PATROL(1), FOLLOW(2), STOP(3), HOLD(4);

    private final int wireId;

    MovementAction(int wireId) {
        this.wireId = wireId;
    }

    public int wireId() {
        return wireId;
    }

    public static MovementAction fromWireId(int value) {
        for (var action : values()) if (action.wireId == value) return action;
        throw new IllegalArgumentException("Unknown movement action: " + value);
    }
}
