/*
 * Puts mob equipment under ManagedEquipment's control: setItemSlot is cancelled at the head
 * whenever ManagedEquipment.blocked says so, and ManagedEquipment.tick runs after each Mob tick.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedEquipment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class ManagedEquipmentAuthorityMixin {
    @Inject(method="setItemSlot", at=@At("HEAD"), cancellable=true)
    private void hyrm$customEquipment(EquipmentSlot slot, ItemStack stack, CallbackInfo ci) {
        if (ManagedEquipment.blocked((Mob)(Object)this, slot, stack)) ci.cancel();
    }

    @Inject(method="tick", at=@At("RETURN"))
    private void hyrm$restoreEquipment(CallbackInfo ci) { ManagedEquipment.tick((Mob)(Object)this); }
}
