// Stand-in for the Hundred Years War mod's SelectionSystem (not the real class).
package ydmsama.hundred_years_war.main.selection;

public class SelectionSystem {
    public static class Squad {
    }
}
