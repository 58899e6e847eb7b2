// Stand-in for the Hundred Years War mod's CrewOperatedSiegeWeapon (not the real class): engines that need a crew aboard.
package ydmsama.hundred_years_war.main.entity.entities.siege;

public interface CrewOperatedSiegeWeapon {
    boolean hasOperationalCrew();
}
