// Stand-in for the Hundred Years War mod's HywIronSpellNpcAnimationCompat (not the real class): the spell-cast animation layer for units; it needs playerAnimator, which is absent, so it has nothing to offer.
package ydmsama.hundred_years_war.client.utils;

public final class HywIronSpellNpcAnimationCompat {
    private HywIronSpellNpcAnimationCompat() {
    }
}
