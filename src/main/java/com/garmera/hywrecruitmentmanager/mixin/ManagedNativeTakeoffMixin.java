package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.ManagedNativeTakeoff;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Remembers an upward push written just before a native takeoff, so a rejected takeoff can undo it. */
@Mixin(Entity.class)
public abstract class ManagedNativeTakeoffMixin {
    @Inject(method = "setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"))
    private void hyrm$rememberGroundTakeoffDelta(Vec3 delta, CallbackInfo ci) {
        ManagedNativeTakeoff.rememberDelta((Entity) (Object) this, delta);
    }
}
