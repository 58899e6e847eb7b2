// Stand-in for the Hundred Years War mod's MultiSeatVehicle (not the real class).
package ydmsama.hundred_years_war.main.entity.utils;

public class MultiSeatVehicle {
    public static class Seat {
    }
    public static class SeatType {
    }
}
