// Stand-in for the Hundred Years War mod's TargetInfo (not the real class).
package ydmsama.hundred_years_war.client.freecam.selection;

public class TargetInfo {
}
