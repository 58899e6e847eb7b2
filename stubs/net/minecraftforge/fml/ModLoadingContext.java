// Stand-in for Forge's ModLoadingContext (not the real class).
package net.minecraftforge.fml;

public class ModLoadingContext {
}
