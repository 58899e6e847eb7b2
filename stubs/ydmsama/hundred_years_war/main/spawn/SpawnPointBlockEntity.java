// Stand-in for the Hundred Years War mod's SpawnPointBlockEntity (not the real class).
package ydmsama.hundred_years_war.main.spawn;

public class SpawnPointBlockEntity {
    public static class SpawnEntry {
    }
}
