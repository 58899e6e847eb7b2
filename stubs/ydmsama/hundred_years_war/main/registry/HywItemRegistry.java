// Stand-in for the Hundred Years War mod's HywItemRegistry (not the real class).
package ydmsama.hundred_years_war.main.registry;

public class HywItemRegistry {
}
