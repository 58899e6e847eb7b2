// Stand-in for the Hundred Years War mod's RangedUnit (not the real class): a marker interface of unit kinds.
package ydmsama.hundred_years_war.main.entity.entities.tags;

public interface RangedUnit {
}
