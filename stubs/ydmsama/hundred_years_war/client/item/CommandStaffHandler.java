// Stand-in for the Hundred Years War mod's CommandStaffHandler (not the real class).
package ydmsama.hundred_years_war.client.item;

public class CommandStaffHandler {
}
