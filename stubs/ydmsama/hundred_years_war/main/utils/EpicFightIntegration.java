// Stand-in for the Hundred Years War mod's EpicFightIntegration (not the real class): the Epic Fight bridge; the mod is not present here.
package ydmsama.hundred_years_war.main.utils;

import net.minecraftforge.fml.ModList;

public final class EpicFightIntegration {
    private EpicFightIntegration() {
    }

    public static boolean isActivated() {
        return ModList.get() != null && ModList.get().isLoaded("epicfight");
    }
}
