/*
 * Finds a unit launch direction so a projectile with gravity and per-tick drag, launched at the
 * given speed, passes through a displacement, by searching for the flight time whose required
 * starting velocity fits that speed.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import java.util.Optional;

import net.minecraft.world.phys.Vec3;

/** Finds a launch direction for a projectile with the given speed, gravity and per-tick drag. */
public final class ProjectileAim {
    private ProjectileAim() {
    }

    public static Optional<Vec3> direction(Vec3 displacement, double speed, double gravity, double drag) {
        if (displacement == null || !Double.isFinite(speed) || speed <= 0.0 || !Double.isFinite(gravity)
                || gravity < 0.0 || !Double.isFinite(drag) || drag <= 0.0 || drag > 1.0
                || displacement.m_82556_() < 1.0e-10) {
            return Optional.empty();
        }
        // With no gravity, the straight line to the target is the answer.
        if (gravity == 0.0) {
            return Optional.of(displacement.m_82541_());
        }
        double low = 0.01;
        double high = 1.0;
        // Steps the flight time one tick at a time up to 240 until the needed velocity drops to
        // the speed, then bisects 24 times between the last too-fast time and that one, keeping
        // the end that fits.
        while (high <= 240.0) {
            if (velocity(displacement, high, gravity, drag).m_82556_() <= speed * speed) {
                for (int i = 0; i < 24; i++) {
                    double middle = (low + high) * 0.5;
                    if (velocity(displacement, middle, gravity, drag).m_82556_() > speed * speed) {
                        low = middle;
                    } else {
                        high = middle;
                    }
                }
                return Optional.of(velocity(displacement, high, gravity, drag).m_82541_());
            }
            low = high;
            high++;
        }
        return Optional.empty();
    }

    private static Vec3 velocity(Vec3 delta, double ticks, double gravity, double drag) {
        // sum is the drag series 1 + d + ... + d^(t-1), and fall is the total gravity drop, so
        // dividing yields the start velocity; with d = 1 and t = 3, sum is 3 and fall is 3g.
        double sum = drag == 1.0 ? ticks : (1.0 - Math.pow(drag, ticks)) / (1.0 - drag);
        double fall = drag == 1.0 ? gravity * ticks * (ticks - 1.0) * 0.5
                : gravity * (ticks - sum) / (1.0 - drag);
        return new Vec3(delta.f_82479_ / sum, (delta.f_82480_ + fall) / sum, delta.f_82481_ / sum);
    }
}
