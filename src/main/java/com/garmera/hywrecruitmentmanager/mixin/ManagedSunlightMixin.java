/*
 * Forces Mob.isSunBurnTick to return false for mobs that UnitBehaviorRules.protectsFromSun covers;
 * for every other mob the vanilla check runs as usual.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
public abstract class ManagedSunlightMixin {
    @Inject(method = "isSunBurnTick", at = @At("HEAD"), cancellable = true)
    private void hyrm$sunlight(CallbackInfoReturnable<Boolean> cir) {
        if (UnitBehaviorRules.protectsFromSun((Mob) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
