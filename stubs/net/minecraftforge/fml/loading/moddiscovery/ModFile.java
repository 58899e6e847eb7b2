// Stand-in for Forge's ModFile (not the real class): one mod jar or class folder.
package net.minecraftforge.fml.loading.moddiscovery;

import cpw.mods.jarhandling.SecureJar;

public class ModFile {
    private final SecureJar jar;

    public ModFile(SecureJar jar) {
        this.jar = jar;
    }

    public SecureJar getSecureJar() {
        return jar;
    }
}
