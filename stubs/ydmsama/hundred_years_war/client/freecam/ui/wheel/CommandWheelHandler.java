// Stand-in for the Hundred Years War mod's CommandWheelHandler (not the real class).
package ydmsama.hundred_years_war.client.freecam.ui.wheel;

public class CommandWheelHandler {
}
