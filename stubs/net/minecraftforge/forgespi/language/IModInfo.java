// Stand-in for Forge's IModInfo (not the real class); the version is its text (the real one is Maven's ArtifactVersion).
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    String getVersion();

    static IModInfo of(String modId, String displayName, String version) {
        record Info(String getModId, String getDisplayName, String getVersion) implements IModInfo {
        }
        return new Info(modId, displayName, version);
    }
}
