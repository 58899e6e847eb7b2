// Stand-in for the Hundred Years War mod's HywBetterCombatAttackAnimationAccess (not the real class): what HYW mixes into animated models to tell a running attack animation.
package ydmsama.hundred_years_war.client.utils;

public interface HywBetterCombatAttackAnimationAccess {
    boolean hyw$hasActiveBetterCombatAttackAnimation();
}
