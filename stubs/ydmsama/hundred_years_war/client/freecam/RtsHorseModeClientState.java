// Stand-in for the Hundred Years War mod's RtsHorseModeClientState (not the real class).
package ydmsama.hundred_years_war.client.freecam;

public class RtsHorseModeClientState {
}
