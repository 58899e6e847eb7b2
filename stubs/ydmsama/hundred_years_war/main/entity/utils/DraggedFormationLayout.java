// Stand-in for the Hundred Years War mod's DraggedFormationLayout (not the real class): the slots of a formation dragged out on the ground.
package ydmsama.hundred_years_war.main.entity.utils;

import java.util.UUID;

public final class DraggedFormationLayout {
    public enum UnitCategory {
        INFANTRY,
        CAVALRY,
        SIEGE,
        OTHER
    }

    /** One member's place: its x/z, its footprint and what kind of unit stands there. */
    public record Slot(UUID memberId, double x, double z, float width, float height, UnitCategory category,
            boolean ranged) {
    }

    private DraggedFormationLayout() {
    }
}
