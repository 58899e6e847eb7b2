// Stand-in for the Hundred Years War mod's WeaponTypeHelper (not the real class).
package ydmsama.hundred_years_war.main.utils;

public class WeaponTypeHelper {
}
