// Stand-in for modlauncher's INameMappingService (not the real class): the kinds of names that are mapped.
package cpw.mods.modlauncher.api;

public interface INameMappingService {
    enum Domain {
        CLASS, METHOD, FIELD
    }
}
