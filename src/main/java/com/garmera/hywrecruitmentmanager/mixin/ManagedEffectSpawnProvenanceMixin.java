/*
 * Replaces every MobEffectInstance.tick call inside LivingEntity.tickEffects with
 * EffectSpawnProvenance.tick, handing it the effect, the ticking entity and the change callback.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.EffectSpawnProvenance;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Spawns made while an effect ticks keep the origin of the unit that applied it. */
@Mixin(LivingEntity.class)
public abstract class ManagedEffectSpawnProvenanceMixin {
    @Redirect(method = "tickEffects", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/effect/MobEffectInstance;tick(Lnet/minecraft/world/entity/LivingEntity;Ljava/lang/Runnable;)Z"))
    private boolean hyrm$effectSpawnOrigin(MobEffectInstance effect, LivingEntity victim, Runnable changed) {
        // Because a Redirect replaces the call, the vanilla effect tick runs only if
        // EffectSpawnProvenance.tick invokes it, and its boolean goes back to tickEffects as the
        // call's result.
        return EffectSpawnProvenance.tick(effect, victim, changed);
    }
}
