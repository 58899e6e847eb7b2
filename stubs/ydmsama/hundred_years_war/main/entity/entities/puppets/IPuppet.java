// Stand-in for the Hundred Years War mod's IPuppet (not the real class).
package ydmsama.hundred_years_war.main.entity.entities.puppets;

public class IPuppet {
}
