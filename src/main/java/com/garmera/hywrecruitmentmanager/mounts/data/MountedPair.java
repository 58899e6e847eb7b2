/*
 * Immutable link of a rider UUID, a mount UUID and a SeatSpec; the constructor rejects nulls and a
 * rider equal to its mount, so every instance passes those checks.
 */
package com.garmera.hywrecruitmentmanager.mounts.data;

import java.util.Objects;
import java.util.UUID;

public record MountedPair(UUID riderId, UUID mountId, SeatSpec seat) {
    public MountedPair {
        Objects.requireNonNull(riderId, "riderId");
        Objects.requireNonNull(mountId, "mountId");
        Objects.requireNonNull(seat, "seat");
        if (riderId.equals(mountId)) throw new IllegalArgumentException("A unit cannot mount itself");
    }
}
