// Stand-in for the Hundred Years War mod's DesertRaiderAssassinChiefEntity (not the real class).
package ydmsama.hundred_years_war.main.entity.entities.desertraiders;

public class DesertRaiderAssassinChiefEntity {
}
