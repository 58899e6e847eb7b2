// Stand-in for Forge mod launcher's INameMappingService (not the real class).
package cpw.mods.modlauncher.api;

public class INameMappingService {
    public static class Domain {
    }
}
