/*
 * Gives write access to a HYW horse's deferred saddle flag and its suspended external armor, plus
 * a way to run the horse's own setOwnedHorseArmor method instead of writing a field.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

import ydmsama.hundred_years_war.main.entity.entities.HywHorseEntity;

@Mixin(value = HywHorseEntity.class, remap = false)
public interface NativeHorseGearAccess {
    @Accessor("deferredSaddleEquip")
    void hyrm$deferredSaddle(boolean value);

    @Accessor("suspendedExternalHorseArmor")
    void hyrm$suspendedArmor(ItemStack value);

    @Invoker("setOwnedHorseArmor")
    void hyrm$ownedArmor(ItemStack value);
}
