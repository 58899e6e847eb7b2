/*
 * Forces the hoglin's isConverting check to return false, before the vanilla logic runs, whenever
 * UnitBehaviorRules.blocksConversion accepts the hoglin.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.hoglin.Hoglin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports hoglins whose conversion UnitBehaviorRules blocks as not converting.
 */
@Mixin(Hoglin.class)
public abstract class ManagedHoglinConversionStateMixin {
    @Inject(method = "isConverting", at = @At("HEAD"), cancellable = true)
    private void hyrm$conversionState(final CallbackInfoReturnable<Boolean> ci) {
        // Otherwise the vanilla result is kept, so this can only turn conversion off, never on.
        if (UnitBehaviorRules.blocksConversion((Mob) (Object) this)) ci.setReturnValue(false);
    }
}
