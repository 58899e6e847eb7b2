// Stand-in for Forge's ForgeRegistries (not the real class).
package net.minecraftforge.registries;

public class ForgeRegistries {
}
