/*
 * Describes one seat change and validates it on construction, so both the sending code and the
 * decoder reject malformed values; pair works only for update packets.
 */
package com.garmera.hywrecruitmentmanager.mounts.network;

import com.garmera.hywrecruitmentmanager.mounts.data.MountedPair;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * One mounted-seat change. A nonnull seat means create/update; a null seat means clear this
 * rider from this mount.
 */
public record SeatSync(
    ResourceLocation dimension,
    int riderEntityId,
    UUID riderId,
    int mountEntityId,
    UUID mountId,
    SeatSpec seat) {
  public SeatSync {
    Objects.requireNonNull(dimension, "dimension");
    Objects.requireNonNull(riderId, "riderId");
    Objects.requireNonNull(mountId, "mountId");
    if (dimension.toString().length() > SeatPackets.MAX_DIMENSION_LENGTH) {
      throw new IllegalArgumentException("Dimension identifier too long");
    }
    // With a null seat the mount entity id may be -1; with a seat it must be at least 0, so (seat,
    // -1) throws while (null, -1) passes.
    if (riderEntityId < 0 || mountEntityId < (seat == null ? -1 : 0)) {
      throw new IllegalArgumentException("Invalid seat entity IDs");
    }
    // A rider cannot sit on itself, whether compared by UUID or by entity id.
    if (riderId.equals(mountId) || riderEntityId == mountEntityId) {
      throw new IllegalArgumentException("Seat endpoints must differ");
    }
  }

  /** Valid only for an update packet. */
  public MountedPair pair() {
    if (seat == null) {
      throw new IllegalStateException("A removal has no mounted pair");
    }
    return new MountedPair(riderId, mountId, seat);
  }
}
