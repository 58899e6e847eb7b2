// Stand-in for the Hundred Years War mod's SupplyPointBlockEntity (not the real class).
package ydmsama.hundred_years_war.main.supply;

public class SupplyPointBlockEntity {
}
