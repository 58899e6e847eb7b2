/*
 * Cancels Camel.sitDown whenever MountRuntime.suppressIdle returns true for the camel, so it stays
 * standing; otherwise vanilla sitting goes ahead.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.MountRuntime;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.camel.Camel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camel.class)
public abstract class ManagedCamelIdleMixin {

    @Inject(method = "sitDown", at = @At("HEAD"), cancellable = true)
    private void hyrm$noSittingDuringTravel(CallbackInfo callback) {
        if (MountRuntime.suppressIdle((Mob) (Object) this)) callback.cancel();
    }
}
