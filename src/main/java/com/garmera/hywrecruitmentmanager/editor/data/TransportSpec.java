/*
 * Stores passenger capacity (0–32) and up to 32 seat entries. seat(index) returns a manual seat
 * when one sits at that index, otherwise it places the seat on a centred grid sized from the
 * capacity.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;

import java.util.List;

public record TransportSpec(int capacity, List<SeatSpec> seats) {
    public static final TransportSpec DEFAULT = new TransportSpec(4, List.of());
    public static final TransportSpec DEFAULT_MOUNT = new TransportSpec(1, List.of());

    public TransportSpec {
        if (capacity < 0 || capacity > 32) throw new IllegalArgumentException("Passenger capacity must be 0 to 32");
        // A null list throws here, and the copy is immutable.
        seats = List.copyOf(seats);
        if (seats.size() > 32) throw new IllegalArgumentException("Too many passenger seats");
    }

    /** Manual seats win. Automatic ones occupy a generated grid. */
    public SeatSpec seat(int index, double widthBlocks, double heightBlocks) {
        if (index < seats.size() && !seats.get(index).automatic()) return seats.get(index);
        // Example: capacity 5 gives 3 columns and 2 rows; width 1.5 gives step 0.5, so index 4
        // lands at x 0 and z 0.25. Capacity 0 still gives a 1 × 1 grid.
        int columns = Math.max(1, (int) Math.ceil(Math.sqrt(capacity)));
        int rows = Math.max(1, (capacity + columns - 1) / columns);
        double step = Math.min(0.80, Math.max(0.20, widthBlocks / columns));
        return SeatSpec.manual((index % columns - (columns - 1) * 0.5) * step,
                Math.max(0.1, heightBlocks * 0.5), (index / columns - (rows - 1) * 0.5) * step);
    }
}
