/*
 * Cancels Epic Fight's ClientAnimator.playAnimation when it is given a null animation, so nothing
 * is played for it. @Pseudo and require = 0 let the mixin load without error when that class or
 * method is absent. @Coerce lets the argument be typed as Object.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "yesman.epicfight.api.client.animation.ClientAnimator", remap = false)
public abstract class ClientEpicFightMissingAnimationMixin
{
    @Inject(method = "playAnimation", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void hyrm$skipAbsentAnimation(@Coerce Object animation, float transition, CallbackInfo callback)
    {
        if (animation == null) {
            callback.cancel();
        }
    }
}
