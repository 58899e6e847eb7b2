// Stand-in for the Hundred Years War mod's GroupPathfinder (not the real class).
package ydmsama.hundred_years_war.main.entity.pathing;

public class GroupPathfinder {
    public static class IntersectionResult {
    }
    public static class Status {
    }
}
