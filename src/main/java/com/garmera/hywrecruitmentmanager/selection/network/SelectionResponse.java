/*
 * Pairs a complete snapshot with the id of the client request it answers.
 */
package com.garmera.hywrecruitmentmanager.selection.network;

import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;

import java.util.Objects;

/** Complete owning-client state returned by the authoritative server. */
public record SelectionResponse(SelectionSnapshot snapshot, long acknowledgedRequestId) {
    public SelectionResponse {
        Objects.requireNonNull(snapshot, "snapshot");
        // -1 is allowed, and used by sendSnapshot, for snapshots that answer no request.
        if (acknowledgedRequestId < -1) {
            throw new IllegalArgumentException("Invalid acknowledged request ID");
        }
    }
}
