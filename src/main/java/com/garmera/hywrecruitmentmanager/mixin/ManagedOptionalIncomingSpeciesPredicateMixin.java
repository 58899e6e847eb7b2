/*
 * Hooks the Stegonaut's wild-damage permission so that damage from an army enemy is always
 * allowed. require = 0 together with @Pseudo means the injection is skipped without error if the
 * class or method is missing.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ManagedDiplomacy;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Allows damage to the species when the attacker is an enemy; otherwise the species' own
 * damage permission applies.
 */
@Pseudo
@Mixin(targets = "com.leon.saintsdragons.server.entity.dragons.stegonaut.Stegonaut", remap = false)
public abstract class ManagedOptionalIncomingSpeciesPredicateMixin {
    @Inject(method = "isWildStegonautDamageAllowed", at = @At("HEAD"), cancellable = true, require = 0,
            remap = false)
    private void hyrm$armyDamagePermission(DamageSource source, CallbackInfoReturnable<Boolean> callback) {
        // ManagedDiplomacy.enemies is given the result of m_7639_ on the source and this dragon.
        if (ManagedDiplomacy.enemies(source.m_7639_(), (Entity) (Object) this)) {
            // Only ever forces true. Attackers that are not enemies fall back to the species' own
            // rule.
            callback.setReturnValue(true);
        }
    }
}
