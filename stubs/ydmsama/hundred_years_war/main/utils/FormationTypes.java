// Stand-in for the Hundred Years War mod's FormationTypes (not the real class): the formation type names.
package ydmsama.hundred_years_war.main.utils;

import java.util.List;

public final class FormationTypes {
    public static final String NONE = "none";
    public static final String TIGHT = "tight";
    public static final List<String> ACTIVE = List.of("line", "column", "square", "wedge", "circle");

    private FormationTypes() {
    }

    /** Whether the type lays units out in a shape ("none" and "tight" do not). */
    public static boolean isActive(String type) {
        return type != null && ACTIVE.contains(type);
    }
}
