/*
 * Stores patrol points and the index of the current one. advance steps through them as a closed
 * loop when the last point repeats the first, and otherwise back and forth between the ends, with
 * reverse recording the direction. orders turns the route into patrol orders that start at the
 * current point.
 */
package com.garmera.hywrecruitmentmanager.movement.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Patrol route that cycles when closed and otherwise reverses at either end. */
public record PatrolRoute(List<Vec3> points, int index, boolean reverse) {
    public static final int DWELL_TICKS = 40;

    public PatrolRoute {
        points = List.copyOf(points);
        if (points.isEmpty() || points.size() > MovementQueue.MAX_ORDERS || index < 0 || index >= points.size()) {
            throw new IllegalArgumentException("Invalid patrol route");
        }
        // Building a patrol order for each point reuses its validation, so a point with a
        // non-finite coordinate throws here.
        points.forEach(MovementOrder::patrol);
    }

    public Vec3 target() { return points.get(index); }

    public PatrolRoute append(Vec3 point, int limit) {
        // The constructor still enforces the 64-point cap, whatever limit is passed.
        if (points.size() >= limit) throw new IllegalArgumentException("Patrol route is full");
        ArrayList<Vec3> next = new ArrayList<>(points);
        next.add(point);
        return new PatrolRoute(next, index, reverse);
    }

    public PatrolRoute advance() {
        // The route counts as closed when first and last lie within 0.1 blocks (squared distance
        // below 0.01); the last point is then treated as a copy of the first.
        boolean loop = points.size() > 1 && points.get(0).m_82557_(points.get(points.size() - 1)) < 0.01;
        int last = points.size() - (loop ? 2 : 1);
        // A single point, or a loop of two coincident points, stays on index 0.
        if (last <= 0) return new PatrolRoute(points, 0, false);
        // Loop example: A, B, C, A gives last 2, so index 2 advances to 0.
        if (loop) return new PatrolRoute(points, (index + 1) % (last + 1), false);
        int next = index + (reverse ? -1 : 1);
        if (next > last) next = Math.max(0, last - 1);
        if (next < 0) next = Math.min(last, 1);
        // With 4 open points, index 2 goes to 3 and turns reverse on; then 3 goes to 2, then 1,
        // then 0, where reverse turns off. The clamps above apply only when index and reverse
        // disagree at an end.
        return new PatrolRoute(points, next, next == last || (next != 0 && reverse));
    }

    /** Returns a patrol order for every point, starting from the current index. */
    public List<MovementOrder> orders() {
        ArrayList<MovementOrder> result = new ArrayList<>(points.size());
        for (int offset = 0; offset < points.size(); offset++) {
            // With points p0, p1, p2 and index 1, the result is p1, p2, p0.
            result.add(MovementOrder.patrol(points.get((index + offset) % points.size())));
        }
        return List.copyOf(result);
    }
}
