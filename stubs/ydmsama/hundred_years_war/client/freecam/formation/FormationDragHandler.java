// Stand-in for the Hundred Years War mod's FormationDragHandler (not the real class).
package ydmsama.hundred_years_war.client.freecam.formation;

public class FormationDragHandler {
    public static class PreviewSlot {
    }
}
