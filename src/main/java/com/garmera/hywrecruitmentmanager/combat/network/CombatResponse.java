/*
 * Holds the server's answer to one request, with a reason key and a status key for each unit. The
 * constructor checks the id range, both key formats, the unit cap and UUID uniqueness, and it
 * stores an unmodifiable copy of the list.
 */
package com.garmera.hywrecruitmentmanager.combat.network;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

public record CombatResponse(
        long requestId,
        boolean accepted,
        String reason,
        List<UnitResult> units
) {
    public static final int MAX_UNITS = 256;
    public static final int MAX_KEY_LENGTH = 64;

    /**
     * Only lowercase letters and underscores, 1 to 64 characters: "rate_limited" matches, while ""
     * and "Rate" do not.
     */
    private static final Pattern KEY =
            Pattern.compile("[a-z_]{1," + MAX_KEY_LENGTH + "}");

    public CombatResponse {
        // -1 is the one negative requestId that is allowed.
        if (requestId < -1) {
            throw new IllegalArgumentException("Invalid combat acknowledgement ID");
        }
        validateKey(reason);
        Objects.requireNonNull(units, "units");
        if (units.size() > MAX_UNITS) {
            throw new IllegalArgumentException("Too many combat results");
        }
        // The copy is made after the size check; List.copyOf also rejects null elements, and the
        // record keeps an unmodifiable list.
        units = List.copyOf(units);
        HashSet<UUID> seen = new HashSet<>();
        for (UnitResult result : units) {
            // A UUID that appears twice fails, so each unit has at most one result.
            if (!seen.add(result.entityId())) {
                throw new IllegalArgumentException("Duplicate combat result UUID");
            }
        }
    }

    private static void validateKey(String key) {
        if (key == null || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid combat result key");
        }
    }

    public record UnitResult(UUID entityId, String status) {
        public UnitResult {
            Objects.requireNonNull(entityId, "entityId");
            CombatResponse.validateKey(status);
        }
    }
}
