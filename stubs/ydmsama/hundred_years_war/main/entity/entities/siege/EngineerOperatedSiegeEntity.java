// Stand-in for the Hundred Years War mod's EngineerOperatedSiegeEntity (not the real class).
package ydmsama.hundred_years_war.main.entity.entities.siege;

public class EngineerOperatedSiegeEntity {
}
