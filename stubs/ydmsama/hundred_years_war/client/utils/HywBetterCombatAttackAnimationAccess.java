// Stand-in for the Hundred Years War mod's HywBetterCombatAttackAnimationAccess (not the real class).
package ydmsama.hundred_years_war.client.utils;

public class HywBetterCombatAttackAnimationAccess {
}
