// Stand-in for the Hundred Years War mod's SiegeMode (not the real class): engines that deploy into a firing mode.
package ydmsama.hundred_years_war.main.entity.entities.siege;

public interface SiegeMode {
    boolean isSiegeModeEnabled();

    void setSiegeModeEnabled(boolean enabled);
}
