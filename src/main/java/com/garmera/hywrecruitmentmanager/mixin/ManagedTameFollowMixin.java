/*
 * Keeps the vanilla owner-following goal idle while ManagedOwnerFollow.suppress reports true for
 * the shadowed TamableAnimal field. In that state the goal can neither start nor continue, and its
 * tick and teleport steps do nothing.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.ManagedOwnerFollow;

import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FollowOwnerGoal.class)
public abstract class ManagedTameFollowMixin {
    @Shadow @Final private TamableAnimal f_25283_;
    @Inject(method = {"canUse", "canContinueToUse"}, at = @At("HEAD"), cancellable = true)
    private void hyrm$armyCommandsOwnFollow(CallbackInfoReturnable<Boolean> cir) {
        if (ManagedOwnerFollow.suppress(f_25283_)) cir.setReturnValue(false);
    }
    /**
     * Tick is cancelled as well as teleportToOwner, so a follow that is already running does none
     * of its per-tick work while suppress holds.
     */
    @Inject(method = {"tick", "teleportToOwner"}, at = @At("HEAD"), cancellable = true)
    private void hyrm$preventOwnerTeleportDuringArmyOrders(CallbackInfo ci) {
        if (ManagedOwnerFollow.suppress(f_25283_)) ci.cancel();
    }
}
