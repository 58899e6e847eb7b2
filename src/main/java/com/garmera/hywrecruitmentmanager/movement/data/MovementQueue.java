/*
 * Holds at most 64 pending movement orders as an unmodifiable copy and rejects stop orders;
 * current returns the head, or empty when nothing is queued.
 */
package com.garmera.hywrecruitmentmanager.movement.data;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Bounded immutable movement queue. */
public record MovementQueue(List<MovementOrder> orders) {
    public static final int MAX_ORDERS = 64;

    public MovementQueue {
        Objects.requireNonNull(orders, "orders");
        // The size is checked before copying; List.copyOf also rejects null elements with
        // NullPointerException.
        if (orders.size() > MAX_ORDERS) throw new IllegalArgumentException("Too many movement orders");
        orders = List.copyOf(orders);
        if (orders.stream().anyMatch(order -> order.action() == MovementAction.STOP)) {
            throw new IllegalArgumentException("Stop clears the queue and cannot be queued");
        }
    }

    public static MovementQueue empty() { return new MovementQueue(List.of()); }

    public Optional<MovementOrder> current() { return orders.stream().findFirst(); }
}
