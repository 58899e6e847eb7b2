/*
 * Before any Mob.setItemSlot stores a stack, managed mobs pass that stack to
 * TemplateAppearance.durability along with their per-slot unbreakable setting. This only happens
 * when m_9236_().f_46443_ is false.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.TemplateAppearance;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class ManagedEquipmentDurabilityMixin {
    @Inject(method="setItemSlot", at=@At("HEAD"))
    private void hyrm$keepDurabilityPolicy(EquipmentSlot slot, ItemStack stack, CallbackInfo ci) {
        Mob mob = (Mob)(Object)this;
        // slot.m_20751_() selects the template's unbreakable setting for this slot. The hook does
        // not cancel, so the base setItemSlot still runs with the same stack.
        if (!mob.m_9236_().f_46443_ && NativeTemplateSettings.managed(mob)) TemplateAppearance.durability(stack, NativeTemplateSettings.unbreakable(mob, slot.m_20751_()));
    }
}
