/*
 * Stores a per-mob locomotion mode in persistent data and pushes a mob's own flight methods and
 * navigation to match it. Capabilities come from template extensions and from methods found by
 * reflection on the mob's class, cached per class in CONTRACTS. set checks and records a mode,
 * saving the prior m_20068_ value so a later return to AUTO can restore it. enforce runs on every
 * living tick and either reapplies the mode or clears it once it is no longer allowed. APPLYING
 * marks the mob whose flight state enforce is changing, so rejectNativeFlight does not block those
 * changes.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.compat.NativeFlightContract;
import com.garmera.hywrecruitmentmanager.compat.NativeNavigationCapabilities;
import com.garmera.hywrecruitmentmanager.editor.data.BehaviorExtensions;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.movement.network.LocomotionNetwork;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class HybridLocomotion {
    /**
     * Persistent-data key holding the Mode ordinal; get maps out-of-range values to AUTO, and
     * enforce removes the key to reset.
     */
    public static final String KEY = "hyw_recruitment_manager:locomotion";
    /**
     * Holds the m_20068_ value captured when leaving AUTO; it is restored through m_20242_ and
     * removed when the mob returns to AUTO or its mode is cleared.
     */
    private static final String GRAVITY = "hyw_recruitment_manager:locomotion_native_gravity";
    /**
     * Mob whose flight state enforce is writing on this thread; rejectNativeFlight lets that mob
     * through so enforce's own setter calls are not refused.
     */
    private static final ThreadLocal<Mob> APPLYING = new ThreadLocal<>();

    public enum Mode {
        AUTO("Auto"), GROUND("Ground"), FLIGHT("Flight"), SWIMMING("Swimming");
        public final String label;
        Mode(String label) { this.label = label; }
    }

    public record Capabilities(boolean ground, boolean flight, boolean swimming) {
        /**
         * A mob is hybrid only with ground plus flight or swimming.
         */
        public boolean hybrid() { return ground && (flight || swimming); }
        /**
         * Returns false for every mode, AUTO included, when the mob is not hybrid; for example
         * (true, false, true) allows AUTO, GROUND and SWIMMING but not FLIGHT.
         */
        public boolean allows(Mode mode) {
            return hybrid() && (mode == Mode.AUTO
                    || mode == Mode.GROUND && ground
                    || mode == Mode.FLIGHT && flight
                    || mode == Mode.SWIMMING && swimming);
        }
    }

    /**
     * Reflected handles are null when the class has no matching public instance method; infernal
     * is true when the class or any superclass has the exact name tested in computeValue.
     */
    private record Contract(
            Method walk,
            Method fly,
            Method swim,
            Method setFlying,
            Method isFlying,
            Method air,
            Method ground,
            Method underwater,
            boolean infernal) { }

    private static final ClassValue<Contract> CONTRACTS = new ClassValue<>() {
        @Override
        protected Contract computeValue(Class<?> type) {
            // The setFlyingParams and getIsFlying pair is used only when both exist; otherwise the
            // pair becomes setFlying and isFlying.
            Method flying = method(type, "setFlyingParams", boolean.class);
            boolean mythic = flying != null && method(type, "getIsFlying") != null;
            if (!mythic) {
                flying = method(type, "setFlying", boolean.class);
            }
            boolean infernal = false;
            // Walks the whole superclass chain, so subclasses of the named class also match.
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                infernal |= c.getName().equals("net.unusual.block_factorys_bosses.entity.boss.dragon.boss.InfernalDragonEntity");
            }
            return new Contract(method(type, "canWalk"), method(type, "canFly"),
                    method(type, "canSwim"), flying,
                    method(type, mythic ? "getIsFlying" : "isFlying"),
                    method(type, "switchToAirNavigation"),
                    method(type, "switchToGroundNavigation"),
                    method(type, "rideableUnderWater"),
                    infernal);
        }
    };

    private HybridLocomotion() { }

    // Setters and navigation switches must return void, everything else boolean.
    private static Method method(Class<?> type, String name, Class<?>... args) {
        try {
            Method found = type.getMethod(name, args);
            Class<?> result = name.startsWith("set") || name.startsWith("switchTo")
                    ? void.class : boolean.class;
            return !Modifier.isStatic(found.getModifiers()) && found.getReturnType() == result ? found : null;
        } catch (ReflectiveOperationException | LinkageError | SecurityException e) {
            return null;
        }
    }

    /**
     * Any failure yields null; callers compare with Boolean.TRUE, so a missing handle or a
     * throwing call counts as false.
     */
    private static Object invoke(Method method, Object owner, Object... args) {
        if (method == null) return null;
        try {
            return method.invoke(owner, args);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Without flight or swimming extensions the native result is returned unchanged; with either,
     * ground is forced true and each extension is ORed in, so an extension alone can make a mob
     * hybrid.
     */
    public static Capabilities capabilities(Mob mob) {
        BehaviorExtensions extra = NativeTemplateSettings.behavior(mob).extensions();
        if (!extra.enableFlight() && !extra.enableSwimming()) {
            return nativeCapabilities(mob);
        }
        Capabilities nativeCaps = nativeCapabilities(mob);
        return new Capabilities(true,
                extra.enableFlight() || nativeCaps.flight(),
                extra.enableSwimming() || nativeCaps.swimming());
    }

    /**
     * Flight needs a setter, a state reader (the isFlying handle or FlyingAnimal), some sign of
     * native flight, and, when canFly exists, a true result unless the setter is setFlyingParams;
     * infernal overrides every condition.
     */
    private static Capabilities nativeCapabilities(Mob mob) {
        Contract c = CONTRACTS.get(mob.getClass());
        boolean declaredFlight = Boolean.TRUE.equals(invoke(c.fly, mob));
        boolean nativeFlight = NativeFlightContract.implementedState(c.setFlying, c.isFlying)
                || declaredFlight
                || mob instanceof FlyingAnimal;
        PathNavigation navigation = null;
        boolean inspectedNavigation = false;
        // The PathNavigation from m_21573_ is fetched at most once and reused by the swimming
        // check below.
        if (!nativeFlight) {
            navigation = mob.m_21573_();
            inspectedNavigation = true;
            nativeFlight = navigation instanceof FlyingPathNavigation
                    || mob.m_21566_() instanceof FlyingMoveControl
                    || NativeNavigationCapabilities.flying(navigation);
        }
        boolean flight = c.infernal
                || c.setFlying != null
                && (c.isFlying != null || mob instanceof FlyingAnimal) && nativeFlight
                && (c.fly == null || declaredFlight || c.setFlying.getName().equals("setFlyingParams"));
        boolean swim = Boolean.TRUE.equals(invoke(c.swim, mob));
        if (!swim) {
            if (!inspectedNavigation) navigation = mob.m_21573_();
            swim = navigation instanceof AmphibiousPathNavigation;
        }
        // Without canWalk, ground is assumed whenever the mob can fly or swim, so a flight-only
        // class becomes ground plus flight and counts as hybrid.
        boolean ground = c.walk == null ? flight || swim : Boolean.TRUE.equals(invoke(c.walk, mob));
        return new Capabilities(ground, flight, swim);
    }

    public static boolean supports(Mob mob) {
        return capabilities(mob).hybrid();
    }

    public static Mode get(Mob mob) {
        int ordinal = mob.getPersistentData().m_128451_(KEY);
        return ordinal >= 0 && ordinal < Mode.values().length ? Mode.values()[ordinal] : Mode.AUTO;
    }

    /**
     * A fixed mode decides directly; in AUTO the mob's own flying state or a FlyingPathNavigation
     * counts as flying.
     */
    public static boolean flying(Mob mob) {
        if (!capabilities(mob).flight) return false;
        Mode mode = get(mob);
        if (mode != Mode.AUTO) return mode == Mode.FLIGHT;
        return nativeFlying(mob) || mob.m_21573_() instanceof FlyingPathNavigation;
    }

    private static boolean nativeFlying(Mob mob) {
        return mob instanceof FlyingAnimal flying
                ? flying.m_29443_()
                : Boolean.TRUE.equals(invoke(CONTRACTS.get(mob.getClass()).isFlying, mob));
    }

    /**
     * Returns true when a native flight change should be blocked: in AUTO, a takeoff while a
     * ground command is active; in a fixed mode, any state that differs from it. With GROUND,
     * flying=true is rejected and flying=false passes.
     */
    public static boolean rejectNativeFlight(Mob mob, boolean flying) {
        if (APPLYING.get() == mob
                || !ManagedOwnerFollow.managed(mob)
                || !supports(mob)) {
            return false;
        }
        Mode mode = get(mob);
        return mode == Mode.AUTO && flying && NavigationController.hasGroundCommand(mob)
                || mode != Mode.AUTO && flying != (mode == Mode.FLIGHT);
    }

    public static boolean swimming(Mob mob) {
        Mode mode = get(mob);
        // Swimming needs the capability, a mode other than GROUND or FLIGHT, m_20072_ true, and
        // either an explicit SWIMMING mode or WaterDepth.immersed.
        return capabilities(mob).swimming && mode != Mode.GROUND && mode != Mode.FLIGHT
                && mob.m_20072_()
                && (mode == Mode.SWIMMING || WaterDepth.immersed(mob));
    }

    public static boolean set(Mob mob, Mode mode) {
        // A disallowed mode leaves all stored data untouched.
        if (!capabilities(mob).allows(mode)) return false;
        // Gravity is captured only on the step out of AUTO, so later switches between fixed modes
        // keep the value from before any override.
        if (get(mob) == Mode.AUTO && mode != Mode.AUTO) {
            mob.getPersistentData().m_128379_(GRAVITY, mob.m_20068_());
        }
        mob.getPersistentData().m_128405_(KEY, mode.ordinal());
        // Restoring, enforcing and syncing run only when the level's f_46443_ flag is false.
        if (!mob.m_9236_().f_46443_) {
            if (mode == Mode.AUTO && mob.getPersistentData().m_128441_(GRAVITY)) {
                mob.m_20242_(mob.getPersistentData().m_128471_(GRAVITY));
                mob.getPersistentData().m_128473_(GRAVITY);
            }
            // A negative altitude means none is set, so a new FLIGHT mode defaults to 8.
            if (mode == Mode.FLIGHT && FlightAltitude.get(mob) < 0)
                FlightAltitude.set(mob, 8);
            enforce(mob);
            MovementService.refreshLocomotion(mob);
            LocomotionNetwork.sync(mob, null);
        }
        return true;
    }

    public static void enforce(Mob mob) {
        if (mob.m_9236_().f_46443_ || !ManagedOwnerFollow.managed(mob)) return;
        // An invalid or unsupported mode is undone by restoring gravity and dropping KEY and, when
        // the mob no longer supports altitude, the altitude.
        if (!supports(mob) || !capabilities(mob).allows(get(mob))) {
            CompoundTag data = mob.getPersistentData();
            // With AUTO and nothing saved there is nothing to undo, so this tick does no refresh
            // or sync.
            if (get(mob) == Mode.AUTO && !data.m_128441_(GRAVITY)) return;
            if (data.m_128441_(GRAVITY)) mob.m_20242_(data.m_128471_(GRAVITY));
            data.m_128473_(GRAVITY);
            data.m_128473_(KEY);
            if (!FlightAltitude.supports(mob) && FlightAltitude.get(mob) >= 0) {
                FlightAltitude.set(mob, -1);
            }
            MovementService.refreshLocomotion(mob);
            LocomotionNetwork.sync(mob, null);
            return;
        }
        Mode mode = get(mob);
        if (mode == Mode.AUTO) return;
        Contract c = CONTRACTS.get(mob.getClass());
        boolean air = mode == Mode.FLIGHT;
        // The previous value is kept so nested enforce calls on this thread restore the outer mob
        // instead of clearing it.
        Mob previous = APPLYING.get();
        APPLYING.set(mob);
        try {
            if (c.setFlying != null && nativeFlying(mob) != air) {
                // A mob still in takeoff (isTakeoff true) is not forced airborne again, but a
                // landing is always applied.
                boolean takingOff = Boolean.TRUE.equals(invoke(
                        method(mob.getClass(), "isTakeoff"), mob));
                if (!air || !takingOff) invoke(c.setFlying, mob, air);
            }
            if (!air) {
                // On landing, any takeoff, hovering or landing flags the class exposes are reset
                // to false.
                for (String name : List.of("setTakeoff", "setHovering", "setLanding")) {
                    invoke(method(mob.getClass(), name, boolean.class), mob, false);
                }
            }
            if (air) {
                // Navigation is switched only when its current type does not match the mode, which
                // avoids rebuilding it every tick.
                if (!(mob.m_21573_() instanceof FlyingPathNavigation)) invoke(c.air, mob);
                mob.m_20242_(true);
            } else {
                if (mob.m_21573_() instanceof FlyingPathNavigation) invoke(c.ground, mob);
                mob.m_20242_(false);
            }
        } finally {
            if (previous == null) {
                APPLYING.remove();
            } else {
                APPLYING.set(previous);
            }
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof Mob mob) enforce(mob);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof Mob mob
                && supports(mob)) {
            LocomotionNetwork.sync(mob, player);
        }
    }
}
