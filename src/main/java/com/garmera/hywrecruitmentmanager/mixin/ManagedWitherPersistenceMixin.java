/*
 * Stops a managed Wither from despawning unless the summoned-persistence rules allow it; unmanaged
 * Withers keep the vanilla despawn check.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.SummonedPersistence;
import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import net.minecraft.world.entity.boss.wither.WitherBoss;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WitherBoss.class)
public abstract class ManagedWitherPersistenceMixin {
    @Inject(method = "checkDespawn", at = @At("HEAD"), cancellable = true)
    private void hyrm$persist(CallbackInfo ci) {
        if (UnitBehaviorRules.managed((WitherBoss) (Object) this)
            && !SummonedPersistence.allowsDespawn((WitherBoss) (Object) this)) {
            // Cancelling at the head skips the whole vanilla despawn check for this call.
            ci.cancel();
        }
    }
}
