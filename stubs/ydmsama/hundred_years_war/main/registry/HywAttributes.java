// Stand-in for the Hundred Years War mod's HywAttributes (not the real class).
package ydmsama.hundred_years_war.main.registry;

public class HywAttributes {
}
