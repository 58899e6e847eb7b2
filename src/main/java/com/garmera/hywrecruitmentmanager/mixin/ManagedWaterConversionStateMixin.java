/*
 * Makes a zombie report that it neither converts in water nor is currently converting whenever the
 * unit rules block its conversion; otherwise the vanilla answer stands.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import net.minecraft.world.entity.monster.Zombie;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Both sources of the vanilla water conversion state report false for zombies
 * whose conversion is blocked.
 */
@Mixin(Zombie.class)
public abstract class ManagedWaterConversionStateMixin {
    @Inject(method = {"convertsInWater", "isUnderWaterConverting"}, at = @At("HEAD"), cancellable = true)
    private void hyrm$waterConversionState(CallbackInfoReturnable<Boolean> ci) {
        if (UnitBehaviorRules.blocksConversion((Zombie) (Object) this)) {
            // Setting the return value at the head also cancels the call, so none of the vanilla
            // method body runs for a blocked zombie.
            ci.setReturnValue(false);
        }
    }
}
