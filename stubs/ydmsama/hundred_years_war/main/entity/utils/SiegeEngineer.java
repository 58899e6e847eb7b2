// Stand-in for the Hundred Years War mod's SiegeEngineer (not the real class): marks units that operate siege engines.
package ydmsama.hundred_years_war.main.entity.utils;

public interface SiegeEngineer {
}
