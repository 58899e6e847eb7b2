// Stand-in for the Hundred Years War mod's CavalryUnit (not the real class).
package ydmsama.hundred_years_war.main.entity.entities.tags;

public class CavalryUnit {
}
