/*
 * Rewrites the remaining-use count that CrossbowItem.releaseUsing receives, so a mob's charge time
 * is measured through DrawSpeed rather than taken directly.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.DrawSpeed;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(CrossbowItem.class)
public abstract class ManagedCrossbowReleaseMixin {
    @ModifyVariable(method = "releaseUsing", at = @At("HEAD"), argsOnly = true)
    private int hyrm$chargedDuration(int remaining, ItemStack stack, Level level,
            LivingEntity entity, int originalRemaining) {
        // Elapsed use is m_41779_ minus remaining; DrawSpeed.elapsed rescales it, and the result
        // is turned back into a remaining count. For example, with m_41779_ at 100 and remaining
        // at 90, 10 have elapsed, and a DrawSpeed result of 20 makes the method see 80. Non-mob
        // users keep the original value.
        return entity instanceof Mob mob ? stack.m_41779_()
                - DrawSpeed.elapsed(mob, stack.m_41779_() - remaining) : remaining;
    }
}
