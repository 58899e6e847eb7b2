// Stand-in for the Hundred Years War mod's BetterCombatClientCompatBridge (not the real class).
package ydmsama.hundred_years_war.client.utils;

public class BetterCombatClientCompatBridge {
}
