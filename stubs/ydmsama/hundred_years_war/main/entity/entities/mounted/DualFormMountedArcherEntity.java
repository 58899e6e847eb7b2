// Stand-in for the Hundred Years War mod's DualFormMountedArcherEntity (not the real class).
package ydmsama.hundred_years_war.main.entity.entities.mounted;

public class DualFormMountedArcherEntity {
}
