// Stand-in for the Hundred Years War mod's MountedLancerRiderEntity (not the real class).
package ydmsama.hundred_years_war.main.entity.entities.mounted;

public class MountedLancerRiderEntity {
}
