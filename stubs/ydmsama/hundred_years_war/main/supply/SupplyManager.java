// Stand-in for the Hundred Years War mod's SupplyManager (not the real class).
package ydmsama.hundred_years_war.main.supply;

public class SupplyManager {
    public static class SupplySource {
    }
    public static class SupplySourceType {
    }
}
