// Stand-in for the Hundred Years War mod's RelationSystem (not the real class).
package ydmsama.hundred_years_war.main.utils;

public class RelationSystem {
    public static class RelationType {
    }
}
