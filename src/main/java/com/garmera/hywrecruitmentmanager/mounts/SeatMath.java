package com.garmera.hywrecruitmentmanager.mounts;

import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Converts authored mount-local seat offsets into world positions. */
public final class SeatMath {

    private SeatMath() {
    }

    /** Computes a rider position from a mount position, horizontal facing, and local seat. */
    public static Vec3 position(Vec3 mountOrigin, float mountYaw, SeatSpec seat) {
        Objects.requireNonNull(mountOrigin, "mountOrigin");
        if (!Double.isFinite(mountOrigin.f_82479_) || !Double.isFinite(mountOrigin.f_82480_)
                || !Double.isFinite(mountOrigin.f_82481_)) {
            throw new IllegalArgumentException("Mount origin must be finite");
        }
        // Non-finite origins are rejected so a bad mount position cannot spread into the rider's
        // position.
        return mountOrigin.m_82549_(offset(mountYaw, seat));
    }

    /** Returns the world-space offset used by {@link #position(Vec3, float, SeatSpec)}. */
    public static Vec3 offset(float mountYaw, SeatSpec seat) {
        Objects.requireNonNull(seat, "seat");
        if (!Float.isFinite(mountYaw)) throw new IllegalArgumentException("Mount yaw must be finite");
        if (seat.automatic()) {
            throw new IllegalArgumentException("Automatic seats use the mob's native passenger placement");
        }
        // The yaw remainder keeps its sign, and the rotation maps local (x, z) to (-x, z) at yaw
        // 0. At yaw 90, seat x 1 and z 2 give an offset of (-2, y, -1).
        double radians = Math.toRadians(mountYaw % 360.0d);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        double localX = seat.x();
        double localZ = seat.z();
        return new Vec3(
                -localX * cosine - localZ * sine,
                seat.y(),
                -localX * sine + localZ * cosine);
    }

    /** Uses authored height, or the mob's native riding height for an automatic seat. */
    public static double localHeight(SeatSpec seat, double nativeRidingOffset) {
        Objects.requireNonNull(seat, "seat");
        if (!Double.isFinite(nativeRidingOffset)) {
            throw new IllegalArgumentException("Native riding offset must be finite");
        }
        // A non-finite native offset is rejected even for an authored seat, whose own y is then
        // used instead.
        return seat.automatic() ? nativeRidingOffset : seat.y();
    }
}
