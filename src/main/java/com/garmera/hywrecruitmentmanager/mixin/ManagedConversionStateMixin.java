/*
 * Forces isConverting to report false for AbstractPiglin instances that UnitBehaviorRules blocks;
 * the other piglins keep the native answer.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports no conversion for piglins whose behavior rules block it. */
@Mixin(AbstractPiglin.class)
public abstract class ManagedConversionStateMixin {
    @Inject(method = "isConverting", at = @At("HEAD"), cancellable = true)
    private void hyrm$conversionState(CallbackInfoReturnable<Boolean> ci) {
        // The cast passes through Object because the mixin class is not an AbstractPiglin at
        // compile time.
        if (UnitBehaviorRules.blocksConversion((Mob) (Object) this)) ci.setReturnValue(false);
    }
}
