// Stand-in for Forge's LoadingModList (not the real class): the mod files the loader found; it adds to the list.
package net.minecraftforge.fml.loading;

import java.util.List;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public class LoadingModList {
    private final List<ModFileInfo> modFiles;

    public LoadingModList(List<ModFileInfo> modFiles) {
        this.modFiles = modFiles;
    }

    public List<ModFileInfo> getModFiles() {
        return modFiles;
    }
}
