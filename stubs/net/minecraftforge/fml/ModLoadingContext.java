// Stand-in for Forge's ModLoadingContext (not the real class): the mod being loaded and the configs it registered.
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();
    private String activeNamespace = "minecraft";

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public String getActiveNamespace() {
        return activeNamespace;
    }

    // The loader names the mod whose constructor it is about to run.
    public void setActiveNamespace(String modId) {
        activeNamespace = modId;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        configs.add(new ModConfig(type, spec, activeNamespace));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        configs.add(new ModConfig(type, spec, activeNamespace, fileName));
    }

    // The configs registered so far, for the loader to load.
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }
}
