// Stand-in for the Hundred Years War mod's UIButtonOverlay (not the real class): the clickable buttons of the RTS HUD (none are laid out here).
package ydmsama.hundred_years_war.client.freecam.ui;

public final class UIButtonOverlay {
    private UIButtonOverlay() {
    }

    /** Whether a click at the scaled screen position hit a button. */
    public static boolean handleClick(double x, double y) {
        return false;
    }
}
