/*
 * Lets managed loadouts own hand and mode switching on DualFormArcherEntity. When ManagedLoadouts
 * is initialized and the write is not marked native, setUsingRanged and setCombatFormMode are
 * cancelled at the head. A cancelled mode change is forwarded to ManagedLoadouts.setMode. When
 * setUsingRanged does run, its setItemSlot calls are rerouted, and afterwards the switch is
 * reported to ManagedLoadouts while loadouts are not enabled.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.loadout.ManagedLoadouts;
import com.garmera.hywrecruitmentmanager.editor.data.LoadoutSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeEquipmentSlots;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import ydmsama.hundred_years_war.main.entity.utils.CombatFormMode;

@Mixin(value = DualFormArcherEntity.class, remap = false)
public abstract class ManagedDualFormLoadoutMixin {
    @Redirect(method="setUsingRanged",
            at=@At(value="INVOKE", target="Lydmsama/hundred_years_war/main/entity/entities/DualFormArcherEntity;setItemSlot(Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/world/item/ItemStack;)V", remap=true),
            remap=false)
    private void hyrm$nativeHandSwitch(DualFormArcherEntity mob,EquipmentSlot slot,ItemStack stack) {
        // Routes the hand swap through NativeEquipmentSlots whenever template equipment or managed
        // loadouts apply. Otherwise m_8061_ is called directly, as the base method would.
        if (NativeTemplateSettings.equipment(mob)||ManagedLoadouts.initialized(mob)) NativeEquipmentSlots.equip(mob,slot,stack);
        else mob.m_8061_(slot,stack);
    }

    @Inject(method="setUsingRanged",at=@At("HEAD"),cancellable=true,remap=false)
    private void hyrm$ownedSets(boolean ranged,CallbackInfo ci) {
        DualFormArcherEntity mob=(DualFormArcherEntity)(Object)this;
        // Cancelling at the head also skips the RETURN hook below, so nativeSwitched is not called
        // for blocked switches.
        if (ManagedLoadouts.initialized(mob) && !ManagedLoadouts.nativeWrite(mob)) ci.cancel();
    }

    @Inject(method="setUsingRanged",at=@At("RETURN"),remap=false)
    private void hyrm$rememberHands(boolean ranged,CallbackInfo ci) {
        // Reports the base switch only while ManagedLoadouts.enabled is false.
        DualFormArcherEntity mob=(DualFormArcherEntity)(Object)this; if (!ManagedLoadouts.enabled(mob)) ManagedLoadouts.nativeSwitched(mob);
    }

    @Inject(method="setCombatFormMode",at=@At("HEAD"),cancellable=true,remap=false)
    private void hyrm$ownedMode(CombatFormMode mode,CallbackInfo ci) {
        DualFormArcherEntity mob=(DualFormArcherEntity)(Object)this;
        // A null mode maps to id 0 before LoadoutSpec.Mode.fromId. The base mode write is then
        // cancelled, so only the loadout mode changes.
        if (ManagedLoadouts.initialized(mob) && !ManagedLoadouts.nativeWrite(mob)) { ManagedLoadouts.setMode(mob,LoadoutSpec.Mode.fromId(mode==null?0:mode.getId())); ci.cancel(); }
    }
}
