// Stand-in for the Hundred Years War mod's SpawnPointScreenHandler (not the real class).
package ydmsama.hundred_years_war.main.spawn;

public class SpawnPointScreenHandler {
}
