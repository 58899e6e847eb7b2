/*
 * Combines a selection state with candidate unit UUIDs under a SelectionMode, or filters it down
 * to a set of valid ids. Both paths end in updated, which returns the same instance when the list
 * is unchanged and otherwise makes a new state with the revision raised by one, so the revision
 * only counts real changes.
 */
package com.garmera.hywrecruitmentmanager.selection.state;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Pure list operations on a selection state. */
public final class SelectionReducer {
    private SelectionReducer() {
    }

    /**
     * Candidates are first reduced to unique ids in first-seen order, so a repeated id acts once.
     * Example: with [A, B] selected, TOGGLE with [B, C, C] becomes [B, C], so B is removed and C
     * is appended, giving [A, C]; without the reduction C would toggle twice and end up absent.
     */
    public static SelectionState apply(SelectionState before, SelectionMode mode,
                                       Collection<UUID> candidates, int maxSelected) {
        Objects.requireNonNull(before, "before");
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(candidates, "candidates");
        if (maxSelected < 1 || maxSelected > SelectionState.MAX_SELECTED) {
            throw new IllegalArgumentException(
                    "maxSelected must be between 1 and " + SelectionState.MAX_SELECTED);
        }
        LinkedHashSet<UUID> uniqueCandidates = new LinkedHashSet<>();
        for (UUID candidate : candidates) {
            uniqueCandidates.add(Objects.requireNonNull(candidate, "candidate UUID"));
        }

        // The ordered set keeps the current order, so ADD and TOGGLE append new ids at the end
        // while ids already selected stay where they were.
        LinkedHashSet<UUID> selected = new LinkedHashSet<>(before.selected());
        switch (mode) {
            case REPLACE -> {
                selected.clear();
                selected.addAll(uniqueCandidates);
            }
            case ADD -> selected.addAll(uniqueCandidates);
            case REMOVE -> selected.removeAll(uniqueCandidates);
            case TOGGLE -> {
                for (UUID candidate : uniqueCandidates) {
                    if (!selected.remove(candidate)) {
                        selected.add(candidate);
                    }
                }
            }
        }
        // The limit is checked on the result, not on the candidate count, so adding ids that are
        // already selected never trips it, and a failure leaves the caller's state untouched.
        if (selected.size() > maxSelected) {
            throw new IllegalArgumentException(
                    "Selection would exceed the maximum of " + maxSelected + " units");
        }
        return updated(before, List.copyOf(selected));
    }

    public static SelectionState retain(SelectionState before, Set<UUID> validIds) {
        Objects.requireNonNull(before, "before");
        Objects.requireNonNull(validIds, "validIds");
        for (UUID id : validIds) {
            Objects.requireNonNull(id, "valid UUID");
        }
        // Keeps the existing order; an empty validIds clears the selection.
        return updated(before, before.selected().stream()
                .filter(validIds::contains)
                .toList());
    }

    private static SelectionState updated(SelectionState before, List<UUID> selected) {
        if (before.selected().equals(selected)) {
            return before;
        }
        // Stops the revision from overflowing to a negative value, which the SelectionState
        // constructor would reject.
        if (before.revision() == Long.MAX_VALUE) {
            throw new IllegalStateException("Selection revision is exhausted");
        }
        return new SelectionState(before.revision() + 1L, selected);
    }
}
