package com.garmera.hywrecruitmentmanager.selection.state;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * A unit selection: ordered, unique unit UUIDs and their revision.
 *
 * @param revision nonnegative, increased on every change
 * @param selected ordered list of at most {@link #MAX_SELECTED} UUIDs
 */
public record SelectionState(long revision, List<UUID> selected) {

    /** Maximum number of units the selection may contain. */
    public static final int MAX_SELECTED = 256;

    /**
     * selected is copied first, so later edits to the caller's list cannot break these checks. A
     * null list or null element throws from List.copyOf.
     */
    public SelectionState {
        if (revision < 0) {
            throw new IllegalArgumentException("Selection revision must be nonnegative");
        }
        selected = List.copyOf(selected);
        if (selected.size() > MAX_SELECTED) {
            throw new IllegalArgumentException(
                    "Selection cannot contain more than " + MAX_SELECTED + " units");
        }
        // Duplicates show as a smaller set. For example, three entries with one repeated give a
        // set of two and throw.
        if (new HashSet<>(selected).size() != selected.size()) {
            throw new IllegalArgumentException("Selection cannot contain duplicate unit UUIDs");
        }
    }
}
