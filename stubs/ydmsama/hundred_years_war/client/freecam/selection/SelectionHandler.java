// Stand-in for the Hundred Years War mod's SelectionHandler (not the real class).
package ydmsama.hundred_years_war.client.freecam.selection;

public class SelectionHandler {
    public static class ClearAllRendering {
    }
}
