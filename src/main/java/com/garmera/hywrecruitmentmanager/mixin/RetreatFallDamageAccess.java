/*
 * Generated invoker for LivingEntity's calculateFallDamage, returning the integer fall damage for
 * a given fall distance and damage multiplier.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface RetreatFallDamageAccess {
    @Invoker("calculateFallDamage")
    int hyrm$retreatFallDamage(float fallDistance, float damageMultiplier);
}
