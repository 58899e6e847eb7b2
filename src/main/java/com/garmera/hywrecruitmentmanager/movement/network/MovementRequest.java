/*
 * Holds one movement command for a dimension's selection and validates it on construction:
 * dimension and order must be non-null, the dimension ID no longer than
 * MovementPackets.MAX_DIMENSION_LENGTH, and the revision and request ID nonnegative.
 */
package com.garmera.hywrecruitmentmanager.movement.network;

import com.garmera.hywrecruitmentmanager.movement.data.MovementOrder;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record MovementRequest(
    ResourceLocation dimension,
    long selectionRevision,
    long requestId,
    boolean queued,
    MovementOrder order
) {
    public MovementRequest {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(order, "order");
        if (dimension.toString().length() > MovementPackets.MAX_DIMENSION_LENGTH) {
            throw new IllegalArgumentException("Dimension ID is too long");
        }
        if (selectionRevision < 0L || requestId < 0L) {
            throw new IllegalArgumentException(
                "Movement revision and request ID must be nonnegative"
            );
        }
    }
}
