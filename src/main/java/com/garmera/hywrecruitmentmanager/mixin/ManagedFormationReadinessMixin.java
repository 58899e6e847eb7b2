/*
 * Forwards entity events for mobs to FormationService. Each raw position write goes to
 * positionChanged. Successful boarding, stopping riding and removal go to readinessChanged. Every
 * hook runs at RETURN, so the entity's state already reflects the change when the service is
 * called.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.formation.FormationService;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports unit position changes, successful boarding, dismounting and removal
 * to formations.
 */
@Mixin(Entity.class)
public abstract class ManagedFormationReadinessMixin {
    @Inject(method = "setPosRaw(DDD)V", at = @At("RETURN"))
    private void hyrm$observeFormationPosition(final double x, final double y, final double z,
            final CallbackInfo ci) {
        // setPosRaw sits beneath the other position setters, so this fires on every position
        // write, including small moves.
        if ((Object) this instanceof Mob unit) FormationService.positionChanged(unit);
    }

    @Inject(method = "startRiding(Lnet/minecraft/world/entity/Entity;Z)Z", at = @At("RETURN"))
    private void hyrm$observeFormationBoarding(final Entity vehicle, final boolean force,
            final CallbackInfoReturnable<Boolean> cir) {
        // Only a true result counts; a refused startRiding call leaves readiness alone.
        if (cir.getReturnValueZ() && (Object) this instanceof Mob unit) FormationService.readinessChanged(unit);
    }

    /**
     * The two target methods take different parameters, so the handler declares only the
     * CallbackInfo and ignores their arguments.
     */
    @Inject(method = {"stopRiding()V", "remove(Lnet/minecraft/world/entity/Entity$RemovalReason;)V"}, at = @At("RETURN"))
    private void hyrm$observeFormationLeaving(final CallbackInfo ci) {
        if ((Object) this instanceof Mob unit) FormationService.readinessChanged(unit);
    }
}
