// Stand-in for the Hundred Years War mod's ArcherEntity (not the real class).
package ydmsama.hundred_years_war.main.entity.entities;

public class ArcherEntity {
}
