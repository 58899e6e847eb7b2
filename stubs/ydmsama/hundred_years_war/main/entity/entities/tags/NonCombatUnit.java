// Stand-in for the Hundred Years War mod's NonCombatUnit (not the real class): a marker interface of unit kinds.
package ydmsama.hundred_years_war.main.entity.entities.tags;

public interface NonCombatUnit {
}
