/*
 * Opens internal HYW combat entity methods to the natural loot code, for reading a slot's
 * intrinsic or suspended external item and for clearing the intrinsic marker from a drop.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Mixin(value = BaseCombatEntity.class, remap = false)
public interface NaturalNativeEquipmentAccess {
    @Invoker("getIntrinsicEquipment")
    ItemStack hyrm$naturalIntrinsic(EquipmentSlot slot);

    @Invoker("getSuspendedExternalEquipment")
    ItemStack hyrm$naturalSuspended(EquipmentSlot slot);

    @Invoker("clearIntrinsicMarker")
    ItemStack hyrm$cleanNaturalDrop(ItemStack stack);
}
