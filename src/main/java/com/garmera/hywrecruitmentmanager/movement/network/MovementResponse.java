/*
 * Describes the server's answer to a movement request: an overall Result plus one UnitResult per
 * unit, each with a status and optionally the unit's route. The constructor copies the unit list,
 * caps it at 256 entries and rejects repeated entity UUIDs, while UnitResult copies its route and
 * caps it at MovementQueue.MAX_ORDERS. Result and UnitStatus map to explicit wire bytes used by
 * MovementPackets, and the count helpers sort units into accepted, skipped and failed by status.
 */
package com.garmera.hywrecruitmentmanager.movement.network;

import com.garmera.hywrecruitmentmanager.movement.data.MovementOrder;
import com.garmera.hywrecruitmentmanager.movement.data.MovementQueue;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public record MovementResponse(
    long requestId,
    Result result,
    List<UnitResult> units
) {
    public MovementResponse {
        // -1 is the only negative value allowed; MovementRequest forbids negative request IDs, so
        // -1 never collides with a real one.
        if (requestId < -1L) {
            throw new IllegalArgumentException(
                "Invalid movement acknowledgement ID"
            );
        }
        Objects.requireNonNull(result, "result");
        Objects.requireNonNull(units, "units");
        if (units.size() > 256) {
            throw new IllegalArgumentException("Too many movement results");
        }
        // The copy is taken before the duplicate scan so the checked list is the stored one;
        // List.copyOf also throws NullPointerException on a null entry.
        units = List.copyOf(units);
        HashSet<UUID> ids = new HashSet<>();
        for (UnitResult unit : units) {
            if (!ids.add(unit.entityId())) {
                throw new IllegalArgumentException("Duplicate movement result UUID");
            }
        }
    }

    public long acceptedCount() {
        return units.stream().filter(entry -> entry.status().accepted()).count();
    }

    public long skippedCount() {
        // NATIVE_HYW is not among accepted() statuses, so accepted and skipped never overlap.
        return units.stream()
            .filter(entry -> entry.status() == UnitStatus.NATIVE_HYW)
            .count();
    }

    public long failedCount() {
        // Failed is whatever remains: for example 5 units with 3 accepted and 1 NATIVE_HYW give 5
        // - 3 - 1 = 1 failed.
        return units.size() - acceptedCount() - skippedCount();
    }

    public enum Result {
        APPLIED(0),
        PARTIAL(1),
        REJECTED(2),
        STALE_SELECTION(3),
        WRONG_DIMENSION(4),
        RATE_LIMITED(5),
        NO_SELECTION(6),
        INVALID_TARGET(7),
        PLAYER_UNAVAILABLE(8);

        /**
         * Wire IDs are explicit rather than ordinal(), so reordering constants keeps the protocol;
         * each new constant needs an unused ID.
         */
        private final int wireId;

        Result(int wireId) {
            this.wireId = wireId;
        }

        public int wireId() {
            return wireId;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Linear scan over values(); an unknown byte throws IllegalArgumentException, which
         * MovementPackets reports as DecoderException.
         */
        public static Result fromWireId(int id) {
            for (Result result : values()) {
                if (result.wireId == id) {
                    return result;
                }
            }
            throw new IllegalArgumentException(
                "Unknown movement result: " + id
            );
        }
    }

    public enum UnitStatus {
        ACCEPTED(0),
        STOPPED(1),
        QUEUE_FULL(2),
        NOT_OWNED(3),
        NOT_LOADED(4),
        OUT_OF_RANGE(5),
        NO_AI(6),
        PASSENGER(7),
        UNSUPPORTED(8),
        INVALID_TARGET(9),
        UNREACHABLE(10),
        NATIVE_HYW(11),
        ACTIVE(12),
        ARRIVED(13),
        BLOCKED(14),
        TIMED_OUT(15),
        CANCELLED(16),
        WAYPOINT_REACHED(17);

        private final int wireId;

        UnitStatus(int wireId) {
            this.wireId = wireId;
        }

        public int wireId() {
            return wireId;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * These five statuses count toward acceptedCount; every other status except NATIVE_HYW
         * counts as failed.
         */
        public boolean accepted() {
            return this == ACCEPTED
                || this == STOPPED
                || this == ACTIVE
                || this == ARRIVED
                || this == WAYPOINT_REACHED;
        }

        public static UnitStatus fromWireId(int id) {
            for (UnitStatus status : values()) {
                if (status.wireId == id) {
                    return status;
                }
            }
            throw new IllegalArgumentException(
                "Unknown unit movement status: " + id
            );
        }
    }

    public record UnitResult(
        UUID entityId,
        UnitStatus status,
        List<MovementOrder> orders
    ) {
        /**
         * Form for results with no route; the null orders are written as -1 on the wire.
         */
        public UnitResult(UUID entityId, UnitStatus status) {
            this(entityId, status, null);
        }

        public UnitResult {
            Objects.requireNonNull(entityId, "entityId");
            Objects.requireNonNull(status, "status");
            if (orders != null) {
                // Copied before the size check so the cap applies to the stored list; null is left
                // as null to mean no attached route.
                orders = List.copyOf(orders);
                if (orders.size() > MovementQueue.MAX_ORDERS) {
                    throw new IllegalArgumentException(
                        "Too many movement waypoints"
                    );
                }
            }
        }
    }
}
