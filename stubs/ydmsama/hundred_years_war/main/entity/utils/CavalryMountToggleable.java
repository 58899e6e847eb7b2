// Stand-in for the Hundred Years War mod's CavalryMountToggleable (not the real class): marks riders that can leave and retake their horse.
package ydmsama.hundred_years_war.main.entity.utils;

public interface CavalryMountToggleable {
}
