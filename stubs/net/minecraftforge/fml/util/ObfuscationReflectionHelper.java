// Stand-in for Forge's ObfuscationReflectionHelper (not the real class).
package net.minecraftforge.fml.util;

public class ObfuscationReflectionHelper {
}
