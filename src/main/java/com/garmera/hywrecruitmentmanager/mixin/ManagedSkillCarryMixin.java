/*
 * Places passengers of mob carriers for active skills and configured seats. The positionRider
 * overload that takes a move function is hooked at its head, where SkillRuntime on the server or
 * SkillPoses on the client may take over and cancel vanilla placement. The one-argument overload
 * runs MountSeatRuntime.apply at its tail, after vanilla placement.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.abilities.client.SkillPoses;
import com.garmera.hywrecruitmentmanager.mounts.MountSeatRuntime;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets active skills position the passengers of mob carriers on server and client. */
@Mixin(Entity.class)
public abstract class ManagedSkillCarryMixin {
    @Inject(method = "positionRider(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity$MoveFunction;)V",
            at = @At("HEAD"), cancellable = true)
    private void hyrm$skillPassenger(Entity passenger, Entity.MoveFunction move, CallbackInfo callback) {
        // Carriers that are not mobs keep vanilla placement.
        if (!((Object) this instanceof Mob carrier)) return;
        if (!carrier.m_9236_().f_46443_) {
            if (SkillRuntime.positionPassenger(carrier, passenger, move)) callback.cancel();
            return;
        }
        // DistExecutor keeps the client-only SkillPoses class from loading on a dedicated server;
        // away from the client it returns null, which fails the TRUE check and leaves vanilla
        // placement in place.
        if (DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> () -> SkillPoses.positionPassenger(carrier, passenger, move)) == Boolean.TRUE) {
            callback.cancel();
        }
    }

    /** Seats placed by the mount's template, transport grid, siege seat or pair replace the vanilla seat. */
    @Inject(method = "positionRider(Lnet/minecraft/world/entity/Entity;)V", at = @At("TAIL"))
    private void hyrm$configuredSeat(Entity passenger, CallbackInfo callback) {
        MountSeatRuntime.apply((Entity) (Object) this, passenger);
    }
}
