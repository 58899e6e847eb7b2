package com.garmera.hywrecruitmentmanager.selection.state;

/** How a set of candidate units is combined with the current selection. */
public enum SelectionMode {
    REPLACE("replace"),
    ADD("add"),
    REMOVE("remove"),
    TOGGLE("toggle");

    private final String id;

    SelectionMode(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Ids match exactly and case-sensitively. An unknown or null id throws rather than falling
     * back to a default mode.
     */
    public static SelectionMode fromId(String id) {
        for (SelectionMode mode : values()) {
            if (mode.id.equals(id)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown selection mode: " + id);
    }
}
