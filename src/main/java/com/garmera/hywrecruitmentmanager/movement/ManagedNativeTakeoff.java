/*
 * Undoes an upward velocity push that a mob's own tick code writes just before a takeoff that
 * HybridLocomotion rejects. rememberDelta records a purely vertical velocity increase and the
 * calling frame as a pending Lift for this thread. rejectFlight then checks whether the rejected
 * takeoff comes from the same tick, mob and method within a few bytecode positions, and if so puts
 * the old vertical speed back. PENDING holds at most one Lift per thread, and clear drops it for a
 * given entity.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;

import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class ManagedNativeTakeoff {
    /**
     * Identifies a calling frame; comparing bytecode indexes is meaningful only within one type
     * and method.
     */
    private record Caller(Class<?> type, String method, int bytecode) {}
    /**
     * Records the mob, its f_19797_ tick count at the write, the writing frame, and the velocity
     * before and after the write.
     */
    private record Lift(Mob mob, int tick, Caller caller, Vec3 before, Vec3 written) {}

    private static final ThreadLocal<Lift> PENDING = new ThreadLocal<>();
    private static final StackWalker WALKER = StackWalker.getInstance(
            StackWalker.Option.RETAIN_CLASS_REFERENCE);
    /**
     * Frame names treated as movement code; names with the hyrm$nativeDamage$ prefix are matched
     * after stripping it.
     */
    private static final Set<String> MOVEMENT = Set.of(
            "tick", "aiStep", "m_8119_", "m_8107_");
    /**
     * Velocity setter frames in Entity that are skipped when looking for the real caller.
     */
    private static final Set<String> DELTA = Set.of(
            "setDeltaMovement", "m_20256_", "m_20334_",
            "hyrm$rememberGroundTakeoffDelta");

    private ManagedNativeTakeoff() { }

    public static void rememberDelta(Entity entity, Vec3 written) {
        // Each write discards any earlier pending lift, so only the latest write can be paired.
        PENDING.remove();
        // Only the entity being ticked, and only when a takeoff would be rejected right now, is
        // tracked.
        if (!(entity instanceof Mob mob)
                || ManagedSpawnContext.currentTickEntity() != mob
                || !HybridLocomotion.rejectNativeFlight(mob, true)) {
            return;
        }
        Vec3 before = mob.m_20184_();
        // Only a finite, strictly upward change with x and z unchanged qualifies: (0.1, 0, 0.2) to
        // (0.1, 0.5, 0.2) counts, but (0.1, 0.5, 0.3) does not.
        if (!Double.isFinite(written.f_82480_) || written.f_82480_ <= before.f_82480_
                || written.f_82479_ != before.f_82479_ || written.f_82481_ != before.f_82481_) {
            return;
        }
        Caller caller = caller(mob, false);
        if (caller != null) {
            PENDING.set(new Lift(mob, mob.f_19797_, caller, before, written));
        }
    }

    /**
     * Returns whether the flight change is rejected, and always clears this entity's pending lift
     * so it cannot match a later call.
     */
    public static boolean rejectFlight(Entity entity, boolean flying) {
        if (!(entity instanceof Mob mob)
                || !HybridLocomotion.rejectNativeFlight(mob, flying)) {
            clear(entity);
            return false;
        }
        Lift lift = PENDING.get();
        clear(entity);
        // The rejection stands without any undo when this is not a takeoff or the lift belongs to
        // another mob or tick.
        if (!flying || lift == null || lift.mob() != mob
                || lift.tick() != mob.f_19797_
                || ManagedSpawnContext.currentTickEntity() != mob) {
            return true;
        }
        Caller current = caller(mob, true);
        // A write at index 40 followed by the flight call at 48 gives gap 8 and is undone; a call
        // at 60 gives 20 and is left alone.
        int gap = current == null ? -1
                : current.bytecode() - lift.caller().bytecode();
        if (current == null
                || current.type() != lift.caller().type()
                || !current.method().equals(lift.caller().method())
                || gap <= 0 || gap > 12) {
            return true;
        }
        // Undo the upward push written just before the rejected takeoff in the same method.
        Vec3 velocity = mob.m_20184_();
        // If something else changed the vertical speed after the recorded write, it is kept.
        if (velocity.f_82480_ == lift.written().f_82480_) {
            mob.m_20334_(velocity.f_82479_, lift.before().f_82480_, velocity.f_82481_);
        }
        return true;
    }

    // Finds the mob's tick/aiStep frame that caused the current movement or flight change.
    private static Caller caller(Mob mob, boolean flight) {
        // Skips this class's frames, then velocity setter frames and, for flight, the mob's own
        // flight setters; the first remaining frame must be a movement method in the mob's class
        // hierarchy, otherwise the result is null.
        return WALKER.walk(frames -> frames
                .dropWhile(frame -> frame.getDeclaringClass() == ManagedNativeTakeoff.class)
                .dropWhile(frame -> frame.getDeclaringClass() == Entity.class
                        && (DELTA.contains(frame.getMethodName())
                            || frame.getMethodName().endsWith("$hyrm$rememberGroundTakeoffDelta"))
                        || flight && frame.getDeclaringClass().isAssignableFrom(mob.getClass())
                            && (frame.getMethodName().equals("setFlying")
                                || frame.getMethodName().equals("setFlyingParams")
                                || frame.getMethodName().equals("setHovering")
                                || frame.getMethodName().equals("setTakeoff")))
                .findFirst()
                .filter(frame -> Mob.class.isAssignableFrom(frame.getDeclaringClass())
                        && frame.getDeclaringClass().isAssignableFrom(mob.getClass())
                        && movement(frame.getMethodName()))
                .map(frame -> new Caller(frame.getDeclaringClass(),
                        frame.getMethodName(), frame.getByteCodeIndex()))
                .orElse(null));
    }

    private static boolean movement(String name) {
        return MOVEMENT.contains(name.startsWith("hyrm$nativeDamage$")
                ? name.substring("hyrm$nativeDamage$".length()) : name);
    }

    /**
     * A lift pending for a different entity is left in place.
     */
    public static void clear(Entity entity) {
        Lift lift = PENDING.get();
        if (lift != null && lift.mob() == entity) {
            PENDING.remove();
        }
    }
}
