/*
 * Rewrites the first DamageSource argument of LivingEntity.hurt at HEAD, so the rest of hurt uses
 * whatever ManagedAttackAttribution.attribute returns for this entity.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ManagedAttackAttribution;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Let managed attack attribution rewrite the damage source before the hurt is applied. */
@Mixin(LivingEntity.class)
public abstract class ManagedAttackAttributionMixin {

    /**
     * ordinal 0 picks the first DamageSource parameter; returning the source unchanged leaves the
     * hurt call as it was.
     */
    @ModifyVariable(method = "hurt", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private DamageSource hyrm$attributeDirectModAttack(DamageSource source) {
        return ManagedAttackAttribution.attribute(source, (LivingEntity) (Object) this);
    }
}
