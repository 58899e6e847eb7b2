/*
 * Immutable value passed to SelectionNetwork and compared in SelectionLifecycle.tick, pairing a
 * dimension with the selection state and the eligible entities. The constructor copies eligible,
 * caps it at MAX_ELIGIBLE, rejects a repeated entity id or UUID, and requires every selected UUID
 * to be among the eligible ones, so no snapshot can exist that breaks these rules.
 */
package com.garmera.hywrecruitmentmanager.selection;

import com.garmera.hywrecruitmentmanager.selection.state.SelectionState;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Authoritative selection state and eligible targets bound to one dimension. */
public record SelectionSnapshot(
        ResourceLocation dimension,
        SelectionState state,
        List<Entry> eligible) {
    public static final int MAX_ELIGIBLE = 4096;

    public SelectionSnapshot {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(state, "state");
        // List.copyOf throws NullPointerException for a null list or a null element.
        eligible = List.copyOf(eligible);
        if (eligible.size() > MAX_ELIGIBLE) {
            throw new IllegalArgumentException("Too many selectable units");
        }
        HashSet<Integer> entityIds = new HashSet<>();
        HashSet<UUID> entityUuids = new HashSet<>();
        for (Entry entry : eligible) {
            if (!entityIds.add(entry.entityId()) || !entityUuids.add(entry.entityUuid())) {
                throw new IllegalArgumentException("Duplicate selectable entity ID or UUID");
            }
        }
        if (!entityUuids.containsAll(state.selected())) {
            throw new IllegalArgumentException("Selected units must be eligible");
        }
    }

    /** Replicated object projection for a controllable target. */
    public record Entry(int entityId, UUID entityUuid, UnitCategory category) {
        /**
         * Fills in UnitCategory.GENERIC for callers that have no category.
         */
        public Entry(int entityId, UUID entityUuid) {
            this(entityId, entityUuid, UnitCategory.GENERIC);
        }

        public Entry {
            if (entityId < 0) {
                throw new IllegalArgumentException("Entity ID must be nonnegative");
            }
            Objects.requireNonNull(entityUuid, "entityUuid");
            Objects.requireNonNull(category, "category");
        }
    }
}
