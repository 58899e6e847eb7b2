// Stand-in for the Hundred Years War mod's UIButtonOverlay (not the real class).
package ydmsama.hundred_years_war.client.freecam.ui;

public class UIButtonOverlay {
}
