/*
 * Applies the natural loot settings to HYW horses. When a horse has settings, its equipment drop
 * is enabled only if they are enabled and in native equipment mode. Each horse equipment stack it
 * drops goes through the same natural loot path as combat entity gear.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.natural.NaturalLoot;
import com.garmera.hywrecruitmentmanager.natural.NaturalLootSettings;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.HywHorseEntity;

@Mixin(value = HywHorseEntity.class, remap = false)
public abstract class NaturalNativeHorseDeathLootMixin {
    @Inject(method = "isEquipmentDropEnabled", at = @At("HEAD"),
        cancellable = true)
    private void hyrm$naturalGearEnabled(CallbackInfoReturnable<Boolean> callback) {
        NaturalLootSettings settings =
            NaturalLoot.settings((HywHorseEntity) (Object) this);
        // Without settings the native answer stands; with them, the native check does not run.
        if (settings != null) {
            // For example, enabled settings in any mode other than NATIVE turn equipment drops
            // off.
            callback.setReturnValue(settings.enabled()
                && settings.equipmentMode() == NaturalLootSettings.EquipmentMode.NATIVE);
        }
    }

    @Redirect(method = "dropHorseEquipmentStack", at = @At(value = "INVOKE",
        remap = true,
        target = "Lydmsama/hundred_years_war/main/entity/entities/HywHorseEntity;"
            + "spawnAtLocation(Lnet/minecraft/world/item/ItemStack;)"
            + "Lnet/minecraft/world/entity/item/ItemEntity;"))
    private ItemEntity hyrm$naturalHorseGear(HywHorseEntity mob, ItemStack stack) {
        // The native drop code gets whatever NaturalLoot returns in place of the item entity
        // spawnAtLocation would have made.
        return NaturalLoot.nativeEquipment(mob, stack);
    }
}
