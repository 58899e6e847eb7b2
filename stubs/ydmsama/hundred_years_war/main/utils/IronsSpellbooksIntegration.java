// Stand-in for the Hundred Years War mod's IronsSpellbooksIntegration (not the real class).
package ydmsama.hundred_years_war.main.utils;

public class IronsSpellbooksIntegration {
    public static class SpellPoolEntry {
    }
    public static class SpellSourceType {
    }
}
