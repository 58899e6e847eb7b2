/*
 * Rejects a mob whose class descends from one of two host classes, identified by name, when the
 * host-side record it depends on is missing, by throwing IllegalArgumentException with a reason.
 * discover resolves the reflective accessors once per concrete class, and validate reuses them
 * through a shared concurrent cache.
 */
package com.garmera.hywrecruitmentmanager.compat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Mob;

/** Checks host-owned recruitment contracts of native mobs. */
public final class RecruitmentContextContracts {
    /**
     * context must return non-null; event, when present, must read nonzero.
     */
    private record Contract(Method context, Field event, String reason) {
        /**
         * Also holds Optional.empty for classes with no contract, so unrelated mobs skip discovery
         * on later calls.
         */
        private static final Map<Class<?>, Optional<Contract>> CACHE
                = new ConcurrentHashMap<>();
    }

    private RecruitmentContextContracts() {
    }

    public static void validate(Mob mob) {
        Contract contract = Contract.CACHE.computeIfAbsent(mob.getClass(),
                RecruitmentContextContracts::discover).orElse(null);
        if (contract == null) return;
        try {
            // For the raider contract a null colony or an event id of 0 fails; the citizen
            // contract has no event field, so only a null citizen record fails.
            if (contract.context().invoke(mob) == null || contract.event() != null
                    && contract.event().getInt(mob) == 0) {
                throw new IllegalArgumentException(contract.reason());
            }
        } catch (IllegalAccessException | InvocationTargetException error) {
            // An exception thrown by the accessor itself arrives wrapped in
            // InvocationTargetException and is kept as the cause.
            throw new IllegalArgumentException(
                    "The native mob's recruitment context is unavailable.", error);
        }
    }

    private static Optional<Contract> discover(Class<?> klass) {
        // Walks from the concrete class upward, so the nearest matching ancestor decides; types
        // are matched by name.
        for (Class<?> type = klass; type != null; type = type.getSuperclass()) {
            try {
                if (type.getName().equals("com.minecolonies.api.entity.citizen.AbstractEntityCitizen")) {
                    return Optional.of(
                            new Contract(klass.getMethod("getCitizenData"), null,
                                    "This citizen requires a valid MineColonies citizen record; it cannot be recruited as an independent summon."));
                }
                if (!type.getName().equals("com.minecolonies.api.entity.mobs.AbstractEntityMinecoloniesRaider")) {
                    continue;
                }
                // eventID is looked up with getDeclaredField on the raider ancestor itself, and
                // setAccessible allows reading it even if it is not public.
                Field event = type.getDeclaredField("eventID");
                event.setAccessible(true);
                return Optional.of(new Contract(klass.getMethod("getColony"), event,
                        "This raider requires a valid MineColonies colony and raid event; it cannot be recruited as an independent summon."));
            } catch (ReflectiveOperationException error) {
                // A failed lookup escapes computeIfAbsent, so nothing is cached and the next
                // validate for that class tries again.
                throw new IllegalArgumentException(
                        "The native mob's recruitment context contract could not be checked.", error);
            }
        }
        return Optional.empty();
    }
}
