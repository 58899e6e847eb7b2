// Stand-in for Forge's FMLLoader (not the real class): the physical side and the mod files found at start.
package net.minecraftforge.fml.loading;

import java.util.ArrayList;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLLoader {
    private static Dist dist = Dist.CLIENT;
    private static final LoadingModList LOADING_MOD_LIST = new LoadingModList(new ArrayList<>());

    private FMLLoader() {
    }

    public static Dist getDist() {
        return dist;
    }

    // The loader says which physical side it runs.
    public static void setDist(Dist value) {
        dist = value;
    }

    public static LoadingModList getLoadingModList() {
        return LOADING_MOD_LIST;
    }
}
