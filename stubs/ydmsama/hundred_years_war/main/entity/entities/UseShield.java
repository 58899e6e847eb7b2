// Stand-in for the Hundred Years War mod's UseShield (not the real class).
package ydmsama.hundred_years_war.main.entity.entities;

public class UseShield {
}
