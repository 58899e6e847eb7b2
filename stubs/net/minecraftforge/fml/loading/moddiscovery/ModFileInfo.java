// Stand-in for Forge's ModFileInfo (not the real class).
package net.minecraftforge.fml.loading.moddiscovery;

public class ModFileInfo {
}
