/*
 * Tells FormationService that a mob's readiness changed whenever its health is set to zero or
 * less.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.formation.FormationService;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies formations when a unit's health is set to zero or below.
 */
@Mixin(LivingEntity.class)
public abstract class ManagedFormationLifeMixin {
    @Inject(method = "setHealth(F)V", at = @At("RETURN"))
    private void hyrm$observeFormationDeath(final float health, final CallbackInfo ci) {
        // Runs at RETURN, so the new health is already applied when FormationService looks at the
        // unit. Non-mob entities and positive health values send no notice.
        if (health <= 0.0F && (Object) this instanceof Mob unit) FormationService.readinessChanged(unit);
    }
}
