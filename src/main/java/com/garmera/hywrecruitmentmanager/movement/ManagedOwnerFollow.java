/*
 * Decides whether a managed mob should be blocked from jumping to its owner. managed and suppress
 * classify the mob from template settings, a persistent-data key and navigation, movement and
 * combat state. rejectTeleport adds distance checks on the destination and the owner. owner finds
 * the owner through OwnableEntity or, failing that, through getter methods found by reflection and
 * cached for each class in OWNERS.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;

/** Blocks native owner-follow teleports of managed units while they are commanded or fighting. */
public final class ManagedOwnerFollow {
    /**
     * Per-class list of the owner getters that exist on the class, return an Entity type and could
     * be made accessible. ClassValue computes it lazily and reuses it, and the list keeps the
     * order of the name list, which is the order owner tries them in.
     */
    private static final ClassValue<List<Method>> OWNERS = new ClassValue<>() {
        @Override
        protected List<Method> computeValue(Class<?> type) {
            ArrayList<Method> methods = new ArrayList<>();
            for (String name : List.of("getOwner", "getOwnerEntity", "getTameOwner", "getTrueOwner", "getSummoner")) {
                try {
                    Method method = type.getMethod(name);
                    // Getters that return a non-Entity type, such as a UUID, are skipped, so owner
                    // never has to check what invoke returns.
                    if (Entity.class.isAssignableFrom(method.getReturnType()) && method.trySetAccessible()) methods.add(method);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                    // This owner API is absent or unusable on this type.
                }
            }
            // The list can be empty, and then owner finds no owner for that class.
            return List.copyOf(methods);
        }
    };

    private ManagedOwnerFollow() {
    }

    public static boolean managed(Mob mob) {
        // The persistent-data key test also counts mobs that NativeTemplateSettings.managed does
        // not report.
        return !mob.m_9236_().f_46443_
                && (NativeTemplateSettings.managed(mob) || mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit"));
    }

    public static boolean suppress(Mob mob) {
        if (!managed(mob)) return false;
        var behavior = NativeTemplateSettings.behavior(mob);
        // Any one of these is enough to suppress: the template turns off native owner teleport,
        // navigation controls the mob, a managed move is active, the mob is fighting, or m_5448_()
        // is non-null.
        if (!behavior.nativeOwnerTeleport() || NavigationController.isControlled(mob)
                || MovementService.isActive(mob) || CombatService.isFighting(mob) || mob.m_5448_() != null) return true;
        return false;
    }

    /** Rejects a teleport that would pull a distant, suppressed unit right next to its owner. */
    public static boolean rejectTeleport(Entity entity, double x, double y, double z) {
        if (!(entity instanceof Mob mob) || mob.m_9236_().f_46443_ || mob.f_19797_ <= 0
                || !mob.m_6084_() || !mob.isAddedToWorld() || mob.m_20159_()) return false;
        double destination = mob.m_20275_(x, y, z);
        // A destination measured below 4.0 from the mob, or a mob that is not the current spawn
        // context, is let through. A mob with a live m_5448_() is also let through, even though
        // suppress counts it.
        if (destination < 4.0 || ManagedSpawnContext.current() != mob || !suppress(mob)
                || mob.m_5448_() != null && mob.m_5448_().m_6084_()) return false;
        // Without a live owner that is distinct from the mob and on the same m_9236_(), there is
        // nothing to measure against, so the teleport is allowed.
        if (!(owner(mob) instanceof LivingEntity owner) || owner == mob || !owner.m_6084_()
                || owner.m_9236_() != mob.m_9236_()) return false;
        double before = mob.m_20280_(owner);
        double after = owner.m_20275_(x, y, z);
        // All three must hold. For example, before 40 and after 20 gives a difference of 20, so
        // the teleport is rejected. Before 40 and after 30 gives a difference of only 10, so it is
        // allowed.
        return before >= 36.0 && after <= 25.0 && before - after >= 16.0;
    }

    private static Entity owner(Mob mob) {
        if (mob instanceof OwnableEntity owned) {
            Entity owner = owned.m_269323_();
            if (owner != null) return owner;
        }
        for (Method method : OWNERS.get(mob.getClass())) {
            try {
                // A null result or a failing call falls through to the next getter, and null is
                // returned when every getter fails.
                if (method.invoke(mob) instanceof Entity owner) return owner;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // Try the next candidate owner API.
            }
        }
        return null;
    }
}
