/*
 * Swaps the ammunition argument of ProjectileUtil.getMobArrow on entry for the arrow
 * ManagedAmmunition selects for the shooting mob. Non-mob shooters keep the stack the caller
 * passed.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ai.ManagedAmmunition;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ProjectileUtil.class)
public abstract class ManagedProjectileAmmoMixin {
    /**
     * argsOnly with index 1 targets the second parameter of the static method, the ammunition
     * stack, since slot 0 holds the shooter.
     */
    @ModifyVariable(method = "getMobArrow", at = @At("HEAD"), argsOnly = true, index = 1)
    private static ItemStack hyrm$selectedArrow(ItemStack original, LivingEntity shooter,
                                               ItemStack ammunition, float power) {
        if (!(shooter instanceof Mob mob)) {
            return original;
        }
        ItemStack selected = ManagedAmmunition.selectedArrow(mob);
        // When m_41619_ is true for the selection, the caller's original stack is used instead.
        return selected.m_41619_() ? original : selected;
    }
}
