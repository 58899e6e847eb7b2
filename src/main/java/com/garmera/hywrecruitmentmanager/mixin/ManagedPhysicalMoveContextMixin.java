/*
 * Brackets each Entity.move call: the HEAD hook passes the entity to
 * ManagedRandomTeleport.enterMove and the RETURN hook passes it to exitMove, so that class is told
 * when a move begins and ends.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.ManagedRandomTeleport;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies ManagedRandomTeleport when an entity enters and leaves a physical move. */
@Mixin(Entity.class)
public abstract class ManagedPhysicalMoveContextMixin {
    @Inject(method = "move", at = @At("HEAD"))
    private void hyrm$enterMove(MoverType type, Vec3 motion, CallbackInfo ci) {
        ManagedRandomTeleport.enterMove((Entity) (Object) this);
    }

    /**
     * RETURN hooks run on normal returns, including early ones, but not when move throws, so
     * exitMove is skipped for a move that ends in an exception.
     */
    @Inject(method = "move", at = @At("RETURN"))
    private void hyrm$exitMove(MoverType type, Vec3 motion, CallbackInfo ci) {
        ManagedRandomTeleport.exitMove((Entity) (Object) this);
    }
}
