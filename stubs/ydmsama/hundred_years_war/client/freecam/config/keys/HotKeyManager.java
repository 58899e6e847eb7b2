// Stand-in for the Hundred Years War mod's HotKeyManager (not the real class).
package ydmsama.hundred_years_war.client.freecam.config.keys;

public class HotKeyManager {
}
