/*
 * Wraps LivingEntity.hurt and die in ManagedSpawnContext calls: at the head it enters a damage
 * callback naming the entity and its DamageSource, and it exits at each return. The context
 * therefore stays entered for the whole body of either method.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class ManagedDamageContextMixin {
    @Inject(method = "hurt", at = @At("HEAD"))
    private void hyrm$damageOwner(DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> ci) {
        ManagedSpawnContext.enterDamageCallback((LivingEntity) (Object) this, source);
    }

    /**
     * Runs at every return of hurt, closing the callback opened by the head hook.
     */
    @Inject(method = "hurt", at = @At("RETURN"))
    private void hyrm$afterDamage(DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> ci) {
        ManagedSpawnContext.exitCallback();
    }

    /**
     * Since hurt can lead to die, enter and exit pairs may nest, and each exit pairs with the
     * enter made by the same method.
     */
    @Inject(method = "die", at = @At("HEAD"))
    private void hyrm$deathOwner(DamageSource source, CallbackInfo ci) {
        ManagedSpawnContext.enterDamageCallback((LivingEntity) (Object) this, source);
    }

    @Inject(method = "die", at = @At("RETURN"))
    private void hyrm$afterDeath(DamageSource source, CallbackInfo ci) {
        ManagedSpawnContext.exitCallback();
    }
}
