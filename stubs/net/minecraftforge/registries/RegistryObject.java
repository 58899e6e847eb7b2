// Stand-in for Forge's RegistryObject (not the real class).
package net.minecraftforge.registries;

public class RegistryObject<T> {
}
