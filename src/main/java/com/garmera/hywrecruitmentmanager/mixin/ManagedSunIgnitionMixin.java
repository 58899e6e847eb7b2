/*
 * Cancels Entity.setSecondsOnFire for mobs that UnitBehaviorRules.preventSelfSunIgnition covers.
 * The hook sees every entity but acts only on Mob instances, and for a covered mob it cancels
 * every call, whatever the fire source.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class ManagedSunIgnitionMixin {
    @Inject(method = "setSecondsOnFire", at = @At("HEAD"), cancellable = true)
    private void hyrm$customSunIgnition(int seconds, CallbackInfo ci) {
        if ((Object) this instanceof Mob mob && UnitBehaviorRules.preventSelfSunIgnition(mob)) {
            ci.cancel();
        }
    }
}
