// Stand-in for the Hundred Years War mod's ThrowingKnifeEntity (not the real class).
package ydmsama.hundred_years_war.main.entity.entities.projectile;

public class ThrowingKnifeEntity {
}
