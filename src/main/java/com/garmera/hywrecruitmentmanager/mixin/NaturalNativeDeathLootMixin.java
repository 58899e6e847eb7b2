/*
 * Sends each item a HYW combat entity drops from its equipment through the natural loot rules
 * instead of spawning it directly.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.natural.NaturalLoot;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Mixin(value = BaseCombatEntity.class, remap = false)
public abstract class NaturalNativeDeathLootMixin {
    // Native equipment drops go through the natural loot rules.
    @Redirect(method = "spawnEquipmentDrop", at = @At(
        value = "INVOKE", remap = true,
        target = "Lydmsama/hundred_years_war/main/entity/entities/BaseCombatEntity;"
            + "spawnAtLocation(Lnet/minecraft/world/item/ItemStack;)"
            + "Lnet/minecraft/world/entity/item/ItemEntity;"
    ))
    private ItemEntity hyrm$naturalHywGear(BaseCombatEntity mob, ItemStack stack) {
        // The native drop code gets whatever NaturalLoot returns in place of the item entity
        // spawnAtLocation would have made.
        return NaturalLoot.nativeEquipment(mob, stack);
    }
}
