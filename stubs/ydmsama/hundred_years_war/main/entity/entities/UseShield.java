// Stand-in for the Hundred Years War mod's UseShield (not the real class): marks units that can raise a shield.
package ydmsama.hundred_years_war.main.entity.entities;

public interface UseShield {
}
