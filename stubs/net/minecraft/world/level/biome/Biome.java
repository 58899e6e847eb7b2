// Stand-in for Minecraft's Biome (not the real class): a biome, known to levels by its registry key.
package net.minecraft.world.level.biome;

public class Biome {
}
