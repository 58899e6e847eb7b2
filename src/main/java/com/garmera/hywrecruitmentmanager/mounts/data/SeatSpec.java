/*
 * Seat position as an automatic flag plus x, y and z offsets, each finite and within ±16; an
 * automatic seat must have all offsets 0, as AUTO does, and manual builds a non-automatic one.
 */
package com.garmera.hywrecruitmentmanager.mounts.data;

public record SeatSpec(boolean automatic, double x, double y, double z) {
    public static final double MAX_OFFSET = 16.0;
    public static final SeatSpec AUTO = new SeatSpec(true, 0, 0, 0);

    public SeatSpec {
        if (!valid(x) || !valid(y) || !valid(z)) throw new IllegalArgumentException("Seat coordinates must be finite and between -16 and 16");
        if (automatic && (x != 0 || y != 0 || z != 0)) throw new IllegalArgumentException("Automatic seats cannot contain manual coordinates");
    }

    public static SeatSpec manual(double x, double y, double z) {
        return new SeatSpec(false, x, y, z);
    }

    private static boolean valid(double value) {
        // NaN and infinities fail isFinite; 16.0 and -16.0 pass, while 16.01 fails.
        return Double.isFinite(value) && Math.abs(value) <= MAX_OFFSET;
    }
}
