/*
 * Holds one combat command with its dimension and correlation ids. The canonical constructor
 * rejects any mix of fields that does not fit the action. Each action has its own fields: a target
 * for ATTACK, a position for ATTACK_MOVE and POINT, a stance for STANCE, and a mode from 0 to 2
 * for the three mode actions. Only ATTACK, ATTACK_MOVE and POINT may be queued.
 */
package com.garmera.hywrecruitmentmanager.combat.network;

import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record CombatRequest(
        ResourceLocation dimension,
        long selectionRevision,
        long requestId,
        Action action,
        UUID target,
        Vec3 position,
        CombatStance stance,
        boolean queued,
        int mode
) {
    /**
     * Applied to each axis after the finite check, so 30,000,000 passes while 30,000,001, NaN and
     * infinities fail.
     */
    public static final double MAX_COORDINATE = 30_000_000D;

    public CombatRequest(
            ResourceLocation dimension,
            long selectionRevision,
            long requestId,
            Action action,
            UUID target,
            Vec3 position,
            CombatStance stance,
            boolean queued
    ) {
        // The mode defaults to -1, so calling this overload with a mode action always throws.
        this(dimension, selectionRevision, requestId, action, target, position,
                stance, queued, -1);
    }

    public CombatRequest {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(action, "action");
        // Requests allow no negative ids; CombatResponse still accepts -1 as its requestId.
        if (dimension.toString().length() > CombatPackets.MAX_DIMENSION_LENGTH
                || selectionRevision < 0 || requestId < 0) {
            throw new IllegalArgumentException("Invalid combat correlation");
        }
        // Each clause requires that a field is present exactly when the action needs it. ATTACK
        // with a position fails, SHIELD_MODE with mode 3 fails, and a queued STOP fails.
        if ((action == Action.ATTACK) != (target != null)
                || ((action == Action.ATTACK_MOVE || action == Action.POINT) != (position != null))
                || (action == Action.STANCE) != (stance != null)
                || (action.isMode() && (mode < 0 || mode > 2))
                || (!action.isMode() && mode != -1)
                || (queued && action != Action.ATTACK
                && action != Action.ATTACK_MOVE && action != Action.POINT)) {
            throw new IllegalArgumentException("Combat payload does not match action");
        }
        if (position != null
                && (!validCoordinate(position.f_82479_)
                || !validCoordinate(position.f_82480_)
                || !validCoordinate(position.f_82481_))) {
            throw new IllegalArgumentException("Invalid attack-move destination");
        }
    }

    private static boolean validCoordinate(double value) {
        return Double.isFinite(value) && Math.abs(value) <= MAX_COORDINATE;
    }

    public enum Action {
        /**
         * These ids are what travels on the wire, so they must stay unique and match on client and
         * server.
         */
        ATTACK(0),
        ATTACK_MOVE(1),
        STANCE(2),
        STOP(3),
        POINT(4),
        CLEAR_POINT(5),
        SHIELD_MODE(6),
        RANGED_MODE(7),
        FORM_MODE(8);

        private final int wireId;

        Action(int wireId) {
            this.wireId = wireId;
        }

        public int wireId() {
            return wireId;
        }

        public boolean isMode() {
            return this == SHIELD_MODE || this == RANGED_MODE || this == FORM_MODE;
        }

        /**
         * An unknown id throws IllegalArgumentException, which decodeRequest turns into a
         * DecoderException.
         */
        public static Action fromWireId(int id) {
            for (Action action : values()) {
                if (action.wireId == id) {
                    return action;
                }
            }
            throw new IllegalArgumentException("Unknown combat action");
        }
    }
}
