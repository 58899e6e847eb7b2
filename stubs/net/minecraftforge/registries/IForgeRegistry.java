// Stand-in for Forge's IForgeRegistry (not the real class).
package net.minecraftforge.registries;

public class IForgeRegistry {
}
