/*
 * Lists the layout shapes, each with a lowercase string id that fromId maps back.
 */
package com.garmera.hywrecruitmentmanager.formation.layout;

public enum FormationShape {
    LINE("line"),
    COLUMN("column"),
    GRID("grid"),
    WEDGE("wedge"),
    CIRCLE("circle");

    private final String id;

    FormationShape(String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }

    /**
     * Matching is exact and case-sensitive; an unknown or null id throws IllegalArgumentException.
     */
    public static FormationShape fromId(String id) {
        for (FormationShape shape : values()) {
            if (shape.id.equals(id)) {
                return shape;
            }
        }
        throw new IllegalArgumentException("Unknown formation shape: " + id);
    }
}
