/*
 * Answers whether a siege tower passenger counts as a ranged unit solely through
 * NativeSiegeService.rangedPassenger, so that service's rules decide which riders the tower treats
 * as ranged.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.siege.NativeSiegeService;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

import ydmsama.hundred_years_war.main.entity.entities.siege.SiegeTowerEntity;

@Mixin(value = SiegeTowerEntity.class, remap = false)
public abstract class ManagedTowerRangedSeatMixin {
    public boolean isRangedUnit(net.minecraft.world.entity.LivingEntity passenger) {
        return NativeSiegeService.rangedPassenger(passenger);
    }
}
