// Stand-in for the Hundred Years War mod's IPuppet (not the real class): marks units a player can drive as a puppet.
package ydmsama.hundred_years_war.main.entity.entities.puppets;

public interface IPuppet {
}
