/*
 * Forces Level.isDay to return false while a protected managed mob ticks in this level. Every gate
 * must pass: the real world daylight is not being read through UnitBehaviorRules, a context mob
 * exists and equals the current tick entity, its m_9236_ is this level, and protectsFromSun holds
 * for it.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;
import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(net.minecraft.world.level.Level.class)
public abstract class ManagedNativeDaylightMixin {
    @Inject(method = "isDay", at = @At("HEAD"), cancellable = true)
    private void hyrm$protectedNativeDaylight(CallbackInfoReturnable<Boolean> callback) {
        Mob mob = ManagedSpawnContext.current();
        // While readingWorldDaylight is true, the original isDay result is kept, even during a
        // protected mob's tick.
        if (UnitBehaviorRules.readingWorldDaylight() || mob == null
                || mob != ManagedSpawnContext.currentTickEntity()
                || mob.m_9236_() != (Object) this
                || !UnitBehaviorRules.protectsFromSun(mob)) {
            return;
        }
        callback.setReturnValue(false);
    }
}
