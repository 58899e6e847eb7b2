/*
 * Computes the next movement queue from the previous one without changing it: submit applies a new
 * order and advance drops the head.
 */
package com.garmera.hywrecruitmentmanager.movement.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Pure queue reducer with explicit error feedback at the queue limit. */
public final class MovementReducer {
    private MovementReducer() {}

    public static MovementQueue submit(MovementQueue before, MovementOrder order, boolean queued, int maximum) {
        Objects.requireNonNull(before, "before");
        Objects.requireNonNull(order, "order");
        if (maximum < 1 || maximum > MovementQueue.MAX_ORDERS) throw new IllegalArgumentException("Movement queue maximum must be between 1 and 64");
        // Stop always empties the queue and returns the same instance when it is already empty.
        if (order.action() == MovementAction.STOP) return before.orders().isEmpty() ? before : MovementQueue.empty();
        // An unqueued order replaces the whole queue, even a full one.
        if (!queued) return new MovementQueue(List.of(order));
        // With maximum 3, a queue of 2 grows to 3, and a queue of 3 throws.
        if (before.orders().size() >= maximum) throw new IllegalArgumentException("Movement queue is full");
        ArrayList<MovementOrder> next = new ArrayList<>(before.orders());
        next.add(order);
        return new MovementQueue(next);
    }

    public static MovementQueue advance(MovementQueue before) {
        Objects.requireNonNull(before, "before");
        // subList returns a view, which the record constructor copies.
        return before.orders().isEmpty() ? before : new MovementQueue(before.orders().subList(1, before.orders().size()));
    }
}
