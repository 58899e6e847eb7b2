/*
 * Extends the squad count packet's tally of existing combat entities so that living units resolved
 * by UnitService are counted alongside the native ones. The injection runs on return, starts from
 * the native count and adds one for each qualifying id.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.network.packets.SquadCountRequestPacket;

@Mixin(value = SquadCountRequestPacket.class, remap = false)
public abstract class ManagedSquadCountMixin {
    @Inject(method = "countExistingCombatEntities",
            at = @At("RETURN"),
            cancellable = true)
    private static void hyrm$count(ServerLevel level, List<UUID> ids,
                                   CallbackInfoReturnable<Integer> cir) {
        int count = cir.getReturnValue();
        // Copying into a HashSet drops duplicate ids, so the same entity is never added twice; for
        // example, [a, a, b] adds at most 2.
        for (UUID id : new HashSet<>(ids)) {
            Entity entity = level.m_8791_(id);
            // Missing entities, BaseCombatEntity instances and entities for which m_6084_ is false
            // add nothing, so only non-BaseCombatEntity units are added on top of the native
            // count.
            if (entity == null
                    || entity instanceof BaseCombatEntity
                    || !entity.m_6084_()) {
                continue;
            }
            // A resolve that throws either exception counts as not a unit, so one bad entity does
            // not abort the whole count.
            try {
                if (UnitService.resolve(entity).isPresent()) {
                    count++;
                }
            } catch (IllegalArgumentException | IllegalStateException ignored) {
            }
        }
        cir.setReturnValue(count);
    }
}
