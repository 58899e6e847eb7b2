/*
 * Makes water and water-border tiles cost nothing to path through for mobs with swimming avoidance
 * enabled, without changing the malus the mob stores. Writes for those two types are dropped and
 * reads of them are rewritten to 0. Once avoidance is disabled again, the mob reads back the value
 * it held before avoidance was turned on.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.SwimmingAvoidance;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
public abstract class ManagedSwimmingWaterCostMixin {
    @Inject(method = "setPathfindingMalus", at = @At("HEAD"), cancellable = true)
    private void hyrm$preserveOriginalWaterCost(BlockPathTypes type, float cost, CallbackInfo ci) {
        // Other path types are written normally even while avoidance is on.
        if ((type == BlockPathTypes.WATER || type == BlockPathTypes.WATER_BORDER)
            && SwimmingAvoidance.enabled((Mob) (Object) this)) ci.cancel();
    }

    @Inject(method = "getPathfindingMalus", at = @At("RETURN"), cancellable = true)
    private void hyrm$waterCost(BlockPathTypes type, CallbackInfoReturnable<Float> cir) {
        if ((type == BlockPathTypes.WATER || type == BlockPathTypes.WATER_BORDER)
            && SwimmingAvoidance.enabled((Mob) (Object) this)) cir.setReturnValue(0.0F);
    }
}
