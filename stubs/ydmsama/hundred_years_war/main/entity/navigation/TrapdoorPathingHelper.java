// Stand-in for the Hundred Years War mod's TrapdoorPathingHelper (not the real class).
package ydmsama.hundred_years_war.main.entity.navigation;

public class TrapdoorPathingHelper {
}
