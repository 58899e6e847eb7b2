/*
 * For every ticking Mob that passes the world-flag and m_6084_ checks and carries the
 * hyw_recruitment_manager:unit persistent key, reads the moveHandler field declared on the
 * hierarchy's BASE class through a per-class cache. When that value implements
 * ManagedBossActivation, it calls hyrm$activateArmyBoss. directFlight identifies the GAUNTLET
 * class by exact name.
 */
package com.garmera.hywrecruitmentmanager.compat;

import com.garmera.hywrecruitmentmanager.HyrmMod;

import java.lang.reflect.Field;
import java.util.Optional;

import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Runtime dispatch for the optional BossesOfMassDestruction movement handler. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class NativeBossActivation {
    private static final String BASE = "com.cerbon.bosses_of_mass_destruction.entity.util.BaseEntity";
    private static final String GAUNTLET =
            "com.cerbon.bosses_of_mass_destruction.entity.custom.gauntlet.GauntletEntity";
    /**
     * ClassValue computes the lookup once per runtime class and keeps empty results, so a class
     * without BASE, or whose field cannot be made accessible, is never reflected on again.
     */
    private static final ClassValue<Optional<Field>> HANDLERS = new ClassValue<>() {
        @Override protected Optional<Field> computeValue(Class<?> type) {
            // Walks the hierarchy to the BaseEntity declaring the moveHandler field.
            for (var parent = type; parent != null; parent = parent.getSuperclass()) {
                if (parent.getName().equals(BASE)) {
                    try {
                        var field = parent.getDeclaredField("moveHandler");
                        return field.trySetAccessible() ? Optional.of(field) : Optional.empty();
                    } catch (ReflectiveOperationException | RuntimeException incompatible) {
                        return Optional.empty();
                    }
                }
            }
            return Optional.empty();
        }
    };

    private NativeBossActivation() {}

    public static boolean directFlight(Mob mob) {
        // Exact name comparison, so subclasses do not match.
        return mob.getClass().getName().equals(GAUNTLET);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().f_46443_ || !mob.m_6084_()
                || !mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")) {
            return;
        }
        var field = HANDLERS.get(mob.getClass()).orElse(null);
        if (field == null) {
            return;
        }
        try {
            // The instanceof also filters out a null handler.
            if (field.get(mob) instanceof ManagedBossActivation handler) {
                handler.hyrm$activateArmyBoss();
            }
        } catch (IllegalAccessException incompatible) {
            HyrmMod.LOGGER.debug("Cannot activate optional boss {}", mob.m_6095_(), incompatible);
        }
    }
}
