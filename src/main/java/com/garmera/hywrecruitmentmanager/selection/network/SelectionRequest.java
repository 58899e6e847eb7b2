/*
 * Carries the client's wanted selection, including a request id that the server echoes back in its
 * response.
 */
package com.garmera.hywrecruitmentmanager.selection.network;

import com.garmera.hywrecruitmentmanager.selection.state.SelectionState;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Owning-client selection report. */
public record SelectionRequest(
    ResourceLocation dimension,
    long revision,
    long requestId,
    List<UUID> selected) {
    /**
     * Rejects a null dimension and a negative request id.
     */
    public SelectionRequest {
        Objects.requireNonNull(dimension, "dimension");
        if (requestId < 0) {
            throw new IllegalArgumentException("Selection request ID must be nonnegative");
        }
        // Passing the list through SelectionState applies the same checks as server state.
        selected = new SelectionState(revision, selected).selected();
    }
}
