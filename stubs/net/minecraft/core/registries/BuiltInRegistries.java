// Stand-in for Minecraft's BuiltInRegistries (not the real class).
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
