package com.garmera.hywrecruitmentmanager.movement.navigation;

import com.garmera.hywrecruitmentmanager.movement.WalkRunMode;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives the ground movement state of entities that expose
 * {@code getGroundMoveState()} and {@code setGroundMoveStateFromAI(int)}.
 *
 * <p>The state is an integer: {@code 0} idle, {@code 1} walk, and {@code 2} run.
 * It is derived from the horizontal distance a controlled mob travelled during
 * the server tick. On release the state is only reset to idle if it still holds
 * the value this class last wrote, so a value set by other code is kept.
 */
@Mod.EventBusSubscriber(
        modid = "hyw_recruitment_manager"
)
public final class NativeMovementAnimation {
    /**
     * Pair of public methods resolved on the mob's runtime class. The getter must return int and
     * the setter must return void.
     */
    private record GroundState(Method get, Method set) { }

    /**
     * Does the reflective lookup once per class and caches the result. Classes without both
     * methods, with other return types, or whose lookup throws a LinkageError map to empty and are
     * never driven.
     */
    private static final ClassValue<Optional<GroundState>> CONTRACTS = new ClassValue<>() {
        @Override
        protected Optional<GroundState> computeValue(Class<?> type) {
            try {
                Method get = type.getMethod("getGroundMoveState");
                Method set = type.getMethod("setGroundMoveStateFromAI", int.class);
                return get.getReturnType() == int.class && set.getReturnType() == void.class
                        ? Optional.of(new GroundState(get, set)) : Optional.empty();
            } catch (ReflectiveOperationException | LinkageError absent) {
                return Optional.empty();
            }
        }
    };

    /**
     * tick is the mob's f_19797_ when the state was written, so the end-of-tick pass can tell a
     * state from this tick from a stale one.
     */
    private record Motion(int state, int tick) { }
    private record BeforeMotion(Vec3 position, int tick) { }

    /**
     * Weak keys, so tracking a mob does not keep it reachable after the world drops it.
     */
    private static final Map<Mob, Motion> OWNED = new WeakHashMap<>();
    private static final Map<Mob, BeforeMotion> BEFORE = new WeakHashMap<>();

    private NativeMovementAnimation() {
    }

    /** Whether a ground movement state is currently tracked for this mob. */
    public static boolean ownsInput(Mob mob) {
        return OWNED.containsKey(mob);
    }

    /**
     * Drops both snapshots for the mob. Only a mob that was in OWNED can be reset to idle.
     */
    public static void release(Mob mob) {
        BEFORE.remove(mob);
        Motion previous = OWNED.remove(mob);
        if (previous == null) {
            return;
        }
        GroundState contract = CONTRACTS.get(mob.getClass()).orElse(null);
        if (contract == null) {
            return;
        }
        try {
            // Resets only if the entity still shows the value written here. A state changed by
            // other code since then is left alone. Reflection failures are swallowed and the mob
            // simply stays untracked.
            if ((int) contract.get.invoke(mob) == previous.state) {
                contract.set.invoke(mob, 0);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Records the movement state for this tick from the horizontal distance
     * travelled: idle, walk, or run depending on the walk/run mode.
     */
    public static void groundTravel(Mob mob, double distance) {
        // Returns without recording on the client side, for m_20159_ mobs, and when m_6084_ is
        // false.
        if (mob.m_9236_().f_46443_ || mob.m_20159_() || !mob.m_6084_()) {
            return;
        }

        GroundState contract = CONTRACTS.get(mob.getClass()).orElse(null);
        if (contract == null) return;

        int state = 0;
        // The distance must be finite and strictly between 0.002 and 8.0. For example, 0.15 gives
        // walk or run, while 0.001, 8.0 and NaN all give idle.
        if (Double.isFinite(distance) && distance > 0.002 && distance < 8.0) {
            state = WalkRunMode.running(mob) ? 2 : 1;
        }
        // Overwrites any earlier state for the mob. Only the last call within the same f_19797_
        // value counts.
        OWNED.put(mob, new Motion(state, mob.f_19797_));
    }

    @SubscribeEvent
    public static void afterNativeTick(
            TickEvent.ServerTickEvent event) {
        // Runs once per server tick, after every mob has ticked, so the distance covers the whole
        // mob tick.
        if (event.phase != TickEvent.Phase.END) return;
        for (Map.Entry<Mob, BeforeMotion> entry : BEFORE.entrySet()) {
            Mob mob = entry.getKey();
            BeforeMotion before = entry.getValue();
            // Measures only when f_19797_ still equals the recorded value and the mob still
            // qualifies. Otherwise the snapshot is dropped without producing a state.
            if (before.tick != mob.f_19797_ || !groundLease(mob)) continue;
            groundTravel(mob, mob.m_20182_().m_82546_(before.position).m_165924_());
        }
        // Snapshots are single-use. A mob not seen by tick() this server tick gets no measurement.
        BEFORE.clear();

        for (Map.Entry<Mob, Motion> entry : OWNED.entrySet()) {
            Mob mob = entry.getKey();
            Motion motion = entry.getValue();
            // Uncontrolled, dead or removed mobs keep their entry but are not written to.
            // release() is what clears them.
            if (!mob.m_6084_() || mob.m_213877_()
                    || !NavigationController.isControlled(mob)) {
                continue;
            }
            GroundState contract = CONTRACTS.get(mob.getClass()).orElse(null);
            if (contract == null) continue;
            // With no fresh measurement this tick the mob is driven to idle, but it stays tracked.
            int state = motion.tick == mob.f_19797_ ? motion.state : 0;
            try {
                // Writes only on change, so the setter is not called every tick with the same
                // value.
                if ((int) contract.get.invoke(mob) != state) {
                    contract.set.invoke(mob, state);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
    }

    /**
     * Ground-movement conditions. Mobs that are m_20159_, removed, not controlled, in direct
     * flight or in WaterDepth mode do not qualify.
     */
    private static boolean groundLease(Mob mob) {
        return !mob.m_20159_() && mob.m_6084_() && !mob.m_213877_()
                && NavigationController.isControlled(mob)
                && !NavigationController.usesDirectFlight(mob)
                && !WaterDepth.active(mob);
    }

    /**
     * Remembers the position of a controlled ground mob at the start of its
     * server tick so the travelled distance can be measured at the end of the
     * server tick. Mobs that no longer qualify have their state released.
     */
    @SubscribeEvent(
            priority = EventPriority.LOWEST)
    public static void tick(
            LivingEvent.LivingTickEvent event) {
        // LOWEST priority, so this runs after handlers registered at higher priorities for the
        // same mob tick. Client-side mobs and classes without the contract are ignored.
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().f_46443_
                || CONTRACTS.get(mob.getClass()).isEmpty()) return;

        // The position and f_19797_ are taken here and compared in afterNativeTick at the end of
        // the server tick.
        if (groundLease(mob)) {
            BEFORE.put(mob, new BeforeMotion(mob.m_20182_(), mob.f_19797_));
            return;
        }
        BEFORE.remove(mob);
        release(mob);
    }
}
