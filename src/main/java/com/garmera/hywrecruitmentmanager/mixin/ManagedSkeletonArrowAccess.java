/*
 * Exposes AbstractSkeleton's getArrow through an invoker, so other code can build the arrow a
 * skeleton would fire from a projectile stack and a force without subclassing it.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractSkeleton.class)
public interface ManagedSkeletonArrowAccess {
    @Invoker("getArrow") AbstractArrow hyrm$arrow(ItemStack projectile, float force);
}
