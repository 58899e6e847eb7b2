// Stand-in for Minecraft's Registries (not the real class).
package net.minecraft.core.registries;

public class Registries {
}
