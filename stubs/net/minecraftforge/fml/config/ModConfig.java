// Stand-in for Forge's ModConfig (not the real class).
package net.minecraftforge.fml.config;

public class ModConfig {
    public static class Type {
    }
}
