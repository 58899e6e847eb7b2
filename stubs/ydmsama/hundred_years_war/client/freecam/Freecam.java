// Stand-in for the Hundred Years War mod's Freecam (not the real class).
package ydmsama.hundred_years_war.client.freecam;

public class Freecam {
}
