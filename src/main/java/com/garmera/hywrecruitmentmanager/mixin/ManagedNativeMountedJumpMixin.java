/*
 * Disables jumping for player-rideable horses whose template behaviour has mountedJump off, or
 * which PlayerMountControl marks autonomous. One predicate gates three points: canJump is forced
 * to false, the onPlayerJump and handleStartJump inputs are dropped, and executeRidersJump is
 * cancelled as well.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.PlayerMountControl;

import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractHorse.class)
public abstract class ManagedNativeMountedJumpMixin {
    private boolean hyrm$blocked() {
        AbstractHorse horse = (AbstractHorse) (Object) this;
        // Any horse that MountService does not treat as player-rideable yields false and is never
        // affected. A rideable horse with mountedJump true that is not autonomous also yields
        // false and jumps normally.
        return MountService.playerRideable(horse)
                && (!NativeTemplateSettings.behavior(horse).mountedJump()
                || PlayerMountControl.autonomous(horse));
    }

    @Inject(method = "canJump", at = @At("HEAD"), cancellable = true)
    private void hyrm$jumpAvailable(CallbackInfoReturnable<Boolean> callback) {
        if (hyrm$blocked()) {
            callback.setReturnValue(false);
        }
    }

    /**
     * One handler serves both methods, so both must take a single int for this signature to match.
     */
    @Inject(method = {"onPlayerJump", "handleStartJump"}, at = @At("HEAD"),
            cancellable = true)
    private void hyrm$ignoreJumpInput(
            int strength, CallbackInfo callback) {
        if (hyrm$blocked()) {
            callback.cancel();
        }
    }

    @Inject(method = "executeRidersJump", at = @At("HEAD"), cancellable = true)
    private void hyrm$cancelPendingJump(
            float strength,
            Vec3 input,
            CallbackInfo callback) {
        if (hyrm$blocked()) {
            callback.cancel();
        }
    }
}
