package com.garmera.hywrecruitmentmanager.combat;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The acting owner of projectiles and other effect carriers (clouds, fangs, spell entities): the owner chain is
 * followed up to a living entity or a carrier without an owner, which then acts for itself.
 */
public final class AlliedEffects {
    private static final int MAX_CHAIN = 16;
    /** A carrier's public no-argument owner getter ({@code getOwner}, by its SRG name or a mod's own name). */
    private static final ClassValue<Method> OWNER = new ClassValue<>() {
        @Override
        protected Method computeValue(Class<?> type) {
            for (String name : new String[] {"m_19749_", "getOwner"}) {
                try {
                    Method method = type.getMethod(name);
                    if (Entity.class.isAssignableFrom(method.getReturnType())) return method;
                } catch (NoSuchMethodException ignored) {
                }
            }
            return null;
        }
    };

    private AlliedEffects() {
    }

    public static boolean hasOwnerCapability(Entity entity) {
        return entity != null && OWNER.get(entity.getClass()) != null;
    }

    /** The entity acting through this one; the entity itself when it has no owner; null for null or a cycle. */
    public static Entity owner(Entity entity) {
        Entity current = entity;
        for (int depth = 0; depth < MAX_CHAIN; depth++) {
            if (current == null || current instanceof LivingEntity) return current;
            Entity next = direct(current);
            if (next == null || next == current) return current;
            current = next;
        }
        return null;
    }

    private static Entity direct(Entity carrier) {
        Method getter = OWNER.get(carrier.getClass());
        if (getter == null) return null;
        try {
            return (Entity) getter.invoke(carrier);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return null;
        }
    }
}
