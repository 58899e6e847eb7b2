// Stand-in for Forge's IConfigSpec (not the real class): a config's specification.
package net.minecraftforge.fml.config;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    boolean isLoaded();
}
