/*
 * Stops a LivingEntity from starting to sleep while KeepAwake.enabled is true for it.
 * startSleeping is cancelled at HEAD, so none of its body runs and the bed position is ignored.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.KeepAwake;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class ManagedKeepAwakeMixin {

    @Inject(method = "startSleeping", at = @At("HEAD"), cancellable = true)
    private void hyrm$keepAwake(BlockPos bed, CallbackInfo ci) {
        if (KeepAwake.enabled((LivingEntity) (Object) this)) ci.cancel();
    }
}
