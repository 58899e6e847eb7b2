/*
 * Lets AquaticMovement and SurfaceWaterMovement take over movement for mobs. Besides LivingEntity,
 * the listed water mobs are targeted directly, since each overrides travel. At the head of travel,
 * the original is cancelled when either handler reports that it moved the mob;
 * SurfaceWaterMovement is asked only if AquaticMovement declines.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.AquaticMovement;
import com.garmera.hywrecruitmentmanager.movement.SurfaceWaterMovement;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({ LivingEntity.class, Guardian.class, AbstractFish.class, Dolphin.class,
        Squid.class })
public abstract class ManagedAquaticTravelMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void hyrm$swimming(Vec3 input, CallbackInfo callback) {
        if (((Object) this) instanceof Mob mob
                && (AquaticMovement.travel(mob) || SurfaceWaterMovement.travel(mob))) {
            callback.cancel();
        }
    }

    @Inject(method = "travel", at = @At("RETURN"))
    private void hyrm$keepDepthAfterNativeSwimming(Vec3 input, CallbackInfo callback) {
        // Runs only when the original travel reaches its return, so after a head cancel
        // finishNativeTravel is not called.
        if (((Object) this) instanceof Mob mob) AquaticMovement.finishNativeTravel(mob);
    }
}
