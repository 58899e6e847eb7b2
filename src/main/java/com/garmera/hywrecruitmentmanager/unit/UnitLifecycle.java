/*
 * Handles unit lifecycle events, acting only for Mob entities in a ServerLevel. On join, a mob is
 * restored through UnitService. On leave, its combat and mount state is dropped, and its roster
 * entry is removed when the removal reason allows. On conversion, the unit identity is moved to
 * the outcome mob. IllegalArgumentException and IllegalStateException from restore or transfer are
 * logged with the m_20148_ values instead of propagating.
 */
package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;

public final class UnitLifecycle {
    private UnitLifecycle() {}

    public static void joined(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel) || !(event.getEntity() instanceof Mob mob)) return;
        try {
            UnitService.restore(mob);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            HyrmMod.LOGGER.error("Could not restore managed unit {}: {}",
                    mob.m_20148_(), exception.getMessage());
        }
    }

    public static void left(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob mob)) return;
        // The removal reason is read first. The roster entry is removed only when m_146965_ is
        // true for that reason, so a null reason keeps the entry.
        Entity.RemovalReason reason = mob.m_146911_();
        CombatService.forget(mob);
        MountService.left(mob);
        if (reason != null && reason.m_146965_()) {
            UnitRoster.get(level.m_7654_()).remove(mob.m_20148_());
        }
    }

    public static void converted(LivingConversionEvent.Post event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel)
                || !(event.getEntity() instanceof Mob original)
                || !(event.getOutcome() instanceof Mob outcome)) return;
        try {
            // VictimConversions.claim runs before UnitService.converted, with null as its third
            // argument; an exception from either call is caught by the same handler and logged.
            VictimConversions.claim(original, outcome, null);
            UnitService.converted(original, outcome);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            HyrmMod.LOGGER.error("Could not transfer managed unit identity from {} to {}: {}",
                    original.m_20148_(), outcome.m_20148_(), exception.getMessage());
        }
    }
}
