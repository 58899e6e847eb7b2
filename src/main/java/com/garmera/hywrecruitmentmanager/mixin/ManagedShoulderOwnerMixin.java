/*
 * Stops the land-on-owner's-shoulder goal from starting unless the riding entity's owner is a
 * server player, returning false from canUse before the goal's own checks run.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.LandOnOwnersShoulderGoal;
import net.minecraft.world.entity.animal.ShoulderRidingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LandOnOwnersShoulderGoal.class)
public abstract class ManagedShoulderOwnerMixin {
    @Shadow @Final private ShoulderRidingEntity f_25479_;

    /** Only lets the entity land on a shoulder when its owner is a server player. */
    @Inject(method = "canUse", at = @At("HEAD"), cancellable = true)
    private void hyrm$requirePlayerShoulder(CallbackInfoReturnable<Boolean> callback) {
        // A null result also fails the instanceof test, so the goal is refused in that case too.
        if (!(f_25479_.m_269323_() instanceof ServerPlayer)) callback.setReturnValue(false);
    }
}
