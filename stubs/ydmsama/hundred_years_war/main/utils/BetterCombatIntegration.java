// Stand-in for the Hundred Years War mod's BetterCombatIntegration (not the real class): the Better Combat bridge; the mod is not present here.
package ydmsama.hundred_years_war.main.utils;

import net.minecraftforge.fml.ModList;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class BetterCombatIntegration {
    private BetterCombatIntegration() {
    }

    public static boolean isModLoaded() {
        return ModList.get() != null && ModList.get().isLoaded("bettercombat");
    }

    /** Drops the swing in progress. */
    public static void cancelCurrentAttack(BaseCombatEntity unit) {
        unit.getBetterCombatState().reset();
    }
}
