// Stand-in for the Hundred Years War mod's BaseCombatEntity (not the real class).
package ydmsama.hundred_years_war.main.entity.entities;

public class BaseCombatEntity {
    public static class DefensiveDamageResult {
    }
}
