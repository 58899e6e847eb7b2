/*
 * Scopes a spawn action so rider and vehicle pairings made during it can be refused. The
 * finalizeSpawn method runs the action with a fresh per-thread context and restores any outer
 * context afterwards, so scopes can nest. Mount events in a scope pass through reject, and
 * entities it refuses that had not yet joined a level are also blocked from joining while the
 * scope lasts.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class JockeySpawns {
    private record Context(boolean allow, Set<Entity> rejected) {
    }

    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

    private JockeySpawns() {
    }

    public static void finalizeSpawn(boolean allow, Runnable action) {
        Context previous = CONTEXT.get();
        // The set compares by identity, so it tracks these exact entity objects whatever their
        // equals does.
        CONTEXT.set(new Context(allow, Collections.newSetFromMap(new IdentityHashMap<>())));
        try {
            action.run();
        } finally {
            // Restores the outer scope, or clears the slot, even when the action throws.
            if (previous == null) CONTEXT.remove();
            else CONTEXT.set(previous);
        }
    }

    /** Refuses a rider/vehicle pairing inside a spawn scope and keeps not-yet-added entities from joining. */
    public static boolean reject(Entity rider, Entity vehicle) {
        Context scope = CONTEXT.get();
        if (scope == null) return false;
        // A pairing counts as army when the vehicle carries the unit tag or when the level's
        // m_8791_ lookup finds the vehicle or the rider.
        boolean army =
                vehicle.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                || vehicle.m_9236_() instanceof ServerLevel level
                        && (level.m_8791_(vehicle.m_20148_()) != null
                                || level.m_8791_(rider.m_20148_()) != null);
        // With allow set, only army pairings are refused; with allow cleared, every pairing in the
        // scope is refused.
        if (scope.allow && !army) return false;
        if (vehicle.m_9236_() instanceof ServerLevel level
                && level.m_8791_(vehicle.m_20148_()) == null) scope.rejected.add(vehicle);
        if (rider.m_9236_() instanceof ServerLevel level
                && level.m_8791_(rider.m_20148_()) == null) scope.rejected.add(rider);
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mounting(EntityMountEvent event) {
        // Runs at the highest priority and only for mounting, never dismounting.
        if (event.isMounting() && reject(event.getEntityMounting(), event.getEntityBeingMounted())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void joining(EntityJoinLevelEvent event) {
        Context scope = CONTEXT.get();
        if (scope != null && scope.rejected.contains(event.getEntity())) event.setCanceled(true);
    }
}
