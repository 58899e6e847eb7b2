/*
 * Holds one client mount command, and checks at construction that its identity fields are in range
 * and its payload matches the action.
 */
package com.garmera.hywrecruitmentmanager.mounts.network;

import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record MountRequest(
        ResourceLocation dimension, long selectionRevision, long requestId,
        Action action, UUID mount, SeatSpec seat) {
    public MountRequest {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(action, "action");
        // The dimension string is limited to the same 256 characters the codec writes, and both
        // ids must be zero or more.
        if (dimension.toString().length() > MountPackets.MAX_DIMENSION_LENGTH || selectionRevision < 0 || requestId < 0)
            throw new IllegalArgumentException("Invalid mount command identity");
        // BOARD takes only a mount UUID, SEAT takes only seat settings, and DISMOUNT and
        // AUTONOMOUS take neither.
        switch (action) {
            case BOARD -> {
                if (mount == null || seat != null) throw new IllegalArgumentException("Board requires only a mount UUID");
            }
            case DISMOUNT, AUTONOMOUS -> {
                if (mount != null || seat != null) throw new IllegalArgumentException("Dismount has no payload");
            }
            case SEAT -> {
                if (mount != null || seat == null) throw new IllegalArgumentException("Seat requires only seat settings");
            }
        }
    }

    public enum Action {
        /**
         * Wire ids are set explicitly, so reordering these constants does not change the packet
         * format. fromWireId scans them and throws on any other value.
         */
        BOARD(0), DISMOUNT(1), SEAT(2), AUTONOMOUS(3);

        private final int wireId;

        Action(int wireId) {
            this.wireId = wireId;
        }

        public int wireId() {
            return wireId;
        }

        public static Action fromWireId(int value) {
            for (var action : values()) if (action.wireId == value) return action;
            throw new IllegalArgumentException("Unknown mount action");
        }
    }
}
