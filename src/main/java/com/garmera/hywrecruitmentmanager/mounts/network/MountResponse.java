/*
 * Holds the server's answer to a mount request, with a reason key and per-rider statuses, and
 * validates them when built.
 */
package com.garmera.hywrecruitmentmanager.mounts.network;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

public record MountResponse(long requestId, boolean accepted, String reason, List<UnitResult> units) {
    public static final int MAX_UNITS = 256;
    public static final int MAX_KEY_LENGTH = 64;
    /**
     * Allows only lowercase letters and underscores, 1 to 64 characters, which matches
     * MAX_KEY_LENGTH; for example, stale_selection passes and Stale does not.
     */
    private static final Pattern KEY = Pattern.compile("[a-z_]{1,64}");

    public MountResponse {
        // -1 is the lowest id accepted.
        if (requestId < -1) throw new IllegalArgumentException("Invalid mount acknowledgement ID");
        validateKey(reason);
        Objects.requireNonNull(units, "units");
        if (units.size() > MAX_UNITS) throw new IllegalArgumentException("Too many mount results");
        // The list is copied to an unmodifiable one before the loop checks that each rider UUID
        // appears only once.
        units = List.copyOf(units);
        var riders = new HashSet<UUID>();
        for (var unit : units) if (!riders.add(unit.entityId())) throw new IllegalArgumentException("Duplicate rider result");
    }

    private static void validateKey(String key) {
        if (key == null || !KEY.matcher(key).matches()) throw new IllegalArgumentException("Invalid mount result key");
    }

    public record UnitResult(UUID entityId, String status) {
        public UnitResult {
            Objects.requireNonNull(entityId, "entityId");
            validateKey(status);
        }
    }
}
