// Stand-in for the Hundred Years War mod's PathSurfaceSupport (not the real class).
package ydmsama.hundred_years_war.main.entity.pathing;

public class PathSurfaceSupport {
}
