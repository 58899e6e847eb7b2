// Stand-in for Forge's ModList (not the real class).
package net.minecraftforge.fml;

public class ModList {
}
