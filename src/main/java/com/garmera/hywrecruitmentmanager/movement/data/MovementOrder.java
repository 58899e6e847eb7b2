/*
 * Defines a movement command whose constructor checks each action's payload. Move and patrol need
 * a finite position and no follow target, follow needs only an entity UUID, and stop and hold
 * carry neither. Any mismatch throws IllegalArgumentException, so an order built through the
 * factory methods below cannot hold the wrong fields.
 */
package com.garmera.hywrecruitmentmanager.movement.data;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** An immutable, validated movement command. */
public record MovementOrder(MovementAction action, Vec3 target, UUID followTarget) {
    public MovementOrder {
        // A null action throws NullPointerException before the switch runs.
        Objects.requireNonNull(action, "action");
        switch (action) {
            case MOVE, PATROL -> {
                if (target == null || followTarget != null) {
                    throw new IllegalArgumentException("Move orders require only a position");
                }
                // NaN and infinite values are rejected; for example, a target of (0, NaN, 0)
                // throws.
                if (!Double.isFinite(target.f_82479_) || !Double.isFinite(target.f_82480_)
                        || !Double.isFinite(target.f_82481_)) {
                    throw new IllegalArgumentException("Movement coordinates must be finite");
                }
            }
            case FOLLOW -> {
                if (target != null || followTarget == null) {
                    throw new IllegalArgumentException("Follow orders require only a target UUID");
                }
            }
            case STOP, HOLD -> {
                if (target != null || followTarget != null) {
                    throw new IllegalArgumentException("Stop orders cannot contain a destination");
                }
            }
        }
    }

    public static MovementOrder move(Vec3 target) {
        return new MovementOrder(MovementAction.MOVE, target, null);
    }

    public static MovementOrder stop() {
        return new MovementOrder(MovementAction.STOP, null, null);
    }

    public static MovementOrder hold() {
        return new MovementOrder(MovementAction.HOLD, null, null);
    }

    public static MovementOrder patrol(Vec3 target) {
        return new MovementOrder(MovementAction.PATROL, target, null);
    }

    public static MovementOrder follow(UUID target) {
        return new MovementOrder(MovementAction.FOLLOW, null, target);
    }
}
