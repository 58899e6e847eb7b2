/*
 * Guards entity position setters. At the head of setPos, teleportTo, absMoveTo and the moveTo and
 * absMoveTo overloads that take rotation, the target coordinates are passed to three rejection
 * rules. Any rejection cancels the call, so the entity stays where it is. The two handlers differ
 * only in signature, because the rotation overloads also take yaw and pitch.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.ManagedHomeTeleport;
import com.garmera.hywrecruitmentmanager.movement.ManagedOwnerFollow;
import com.garmera.hywrecruitmentmanager.movement.ManagedRandomTeleport;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels position changes rejected by the random, home or owner-follow
 * teleport rules.
 */
@Mixin(Entity.class)
public abstract class ManagedHomeTeleportMixin {
    @Inject(method = {"setPos(DDD)V", "teleportTo(DDD)V", "absMoveTo(DDD)V"},
            at = @At("HEAD"), cancellable = true)
    private void hyrm$keepCommandedArmyLocation(final double x, final double y, final double z,
            final CallbackInfo ci) {
        // Short-circuit order is random, then home, then owner-follow; once one rule rejects, the
        // rest are not consulted.
        if (ManagedRandomTeleport.reject((Entity) (Object) this, x, y, z)
                || ManagedHomeTeleport.reject((Entity) (Object) this, x, y, z)
                || ManagedOwnerFollow.rejectTeleport((Entity) (Object) this, x, y, z))
            ci.cancel();
    }

    @Inject(method = {"moveTo(DDDFF)V", "absMoveTo(DDDFF)V"}, at = @At("HEAD"), cancellable = true)
    private void hyrm$keepCommandedArmyLocationAndFacing(final double x, final double y, final double z,
            final float yaw, final float pitch, final CallbackInfo ci) {
        // A cancelled call here also keeps the entity's old yaw and pitch, not only its position.
        if (ManagedRandomTeleport.reject((Entity) (Object) this, x, y, z)
                || ManagedHomeTeleport.reject((Entity) (Object) this, x, y, z)
                || ManagedOwnerFollow.rejectTeleport((Entity) (Object) this, x, y, z))
            ci.cancel();
    }
}
