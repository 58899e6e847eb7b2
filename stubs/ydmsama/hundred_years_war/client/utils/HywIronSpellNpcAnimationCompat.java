// Stand-in for the Hundred Years War mod's HywIronSpellNpcAnimationCompat (not the real class).
package ydmsama.hundred_years_war.client.utils;

public class HywIronSpellNpcAnimationCompat {
}
