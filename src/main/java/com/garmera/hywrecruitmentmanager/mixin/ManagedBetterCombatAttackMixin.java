/*
 * Lets ManagedCombatCompat handle each Mob.doHurtTarget call against a living target first. When
 * attack returns true, the vanilla hit is skipped. Non-living targets always take the vanilla
 * path.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.compat.ManagedCombatCompat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hand a mob's melee attack to the combat compatibility layer, skipping the vanilla hit when it is handled. */
@Mixin(Mob.class)
public abstract class ManagedBetterCombatAttackMixin {

    @Inject(method = "doHurtTarget", at = @At("HEAD"), cancellable = true)
    private void hyrm$weaponCombo(Entity target, CallbackInfoReturnable<Boolean> callback) {
        if (target instanceof LivingEntity living
                && ManagedCombatCompat.attack((Mob) (Object) this, living)) {
            // Callers of doHurtTarget get false, as if the vanilla hit had not landed, whatever
            // the compat layer did.
            callback.setReturnValue(false);
        }
    }
}
