/*
 * Replaces the vehicle's canBeRiddenUnderFluidType check inside ForgeHooks.onLivingBreathe. In
 * water, a rider accepted by AquaticMovement.protectedPassenger is allowed to stay mounted; for
 * any other fluid or rider, the vehicle's own answer is used.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.AquaticMovement;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Lets protected passengers stay mounted while their vehicle is under water. */
@Mixin(value = ForgeHooks.class, remap = false)
public abstract class ManagedAquaticPassengerMixin {
    @Redirect(method = "onLivingBreathe",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;"
                    + "canBeRiddenUnderFluidType(Lnet/minecraftforge/fluids/FluidType;"
                    + "Lnet/minecraft/world/entity/Entity;)Z"))
    private static boolean hyrm$stayOnWaterMount(Entity vehicle, FluidType fluid, Entity rider) {
        // Because && binds tighter than ||, this reads as (water and protected rider) or the
        // vehicle's own check, and the vehicle is not asked when the first part holds.
        return fluid == ForgeMod.WATER_TYPE.get() && AquaticMovement.protectedPassenger(rider)
                || vehicle.canBeRiddenUnderFluidType(fluid, rider);
    }
}
