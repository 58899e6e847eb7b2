/*
 * Runs before the bat's own server AI step each tick and cancels it in two cases. While
 * NavigationController controls the bat, it calls m_27456_ with false, zeroes three movement
 * inputs, and skips the random flight logic. Otherwise, if IdleFlightControl suppresses the bat,
 * it does the same zeroing, also calls m_20256_ with Vec3.f_82478_, and skips the step. The
 * navigation check comes first.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.IdleFlightControl;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;

import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Bat.class)
public abstract class ManagedBatFlightMixin {
    @Inject(method = "customServerAiStep", at = @At("HEAD"), cancellable = true)
    private void hyrm$commandBeforeRandomFlight(CallbackInfo callback) {
        Bat bat = (Bat) (Object) this;
        if (NavigationController.isControlled(bat)) {
            bat.m_27456_(false);
            bat.m_21570_(0.0F);
            bat.m_21564_(0.0F);
            bat.m_21567_(0.0F);
            callback.cancel();
        } else if (IdleFlightControl.suppress(bat)) {
            // Only this branch calls m_20256_; the controlled branch leaves that state to the
            // navigation code.
            bat.m_20256_(Vec3.f_82478_);
            bat.m_21570_(0.0F);
            bat.m_21564_(0.0F);
            bat.m_21567_(0.0F);
            callback.cancel();
        }
    }
}
