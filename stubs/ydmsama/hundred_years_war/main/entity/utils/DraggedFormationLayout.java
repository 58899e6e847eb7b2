// Stand-in for the Hundred Years War mod's DraggedFormationLayout (not the real class).
package ydmsama.hundred_years_war.main.entity.utils;

public class DraggedFormationLayout {
    public static class Slot {
    }
    public static class UnitCategory {
    }
}
