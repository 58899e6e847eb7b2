/*
 * Saves a managed mob's equipment and effects into one compound in its persistent data, and later
 * puts them back. capture flushes the mob's loadout through ManagedLoadouts. It then stores one
 * compound per equipment slot, but only when NativeTemplateSettings.equipment allows it, and adds
 * a list of effects. restore reads that compound back, re-equips through NativeEquipmentSlots and
 * replaces the effects. capture must run before restore on the same mob, because restore returns
 * early when KEY holds no compound (NBT type 10).
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.garmera.hywrecruitmentmanager.combat.loadout.ManagedLoadouts;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import ydmsama.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;

public final class ManagedAppearancePersistence {
    private static final String KEY = "hyw_recruitment_manager:appearance_state";

    private ManagedAppearancePersistence() {
    }

    public static void capture(Entity entity) {
        if (!(entity instanceof Mob mob) || !NativeTemplateSettings.managed(mob)) return;
        // The loadout flush runs before the slots are read, so anything it changes on the mob ends
        // up in the snapshot.
        ManagedLoadouts.flush(mob);
        CompoundTag state = new CompoundTag();
        if (NativeTemplateSettings.equipment(mob)) {
            CompoundTag equipment = new CompoundTag();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                equipment.m_128365_(slot.m_20751_(), mob.m_6844_(slot).m_41739_(new CompoundTag()));
            }
            state.m_128365_("equipment", equipment);
        }

        // Effects are saved for every managed mob, even when equipment saving is off for it.
        ListTag effects = new ListTag();
        for (MobEffectInstance effect : mob.m_21220_()) effects.add(effect.m_19555_(new CompoundTag()));
        state.m_128365_("effects", effects);
        mob.getPersistentData().m_128365_(KEY, state);
    }

    public static void restore(Entity entity) {
        if (!(entity instanceof Mob mob)
            || !NativeTemplateSettings.managed(mob)
            || !mob.getPersistentData().m_128425_(KEY, 10)) {
            return;
        }

        CompoundTag state = mob.getPersistentData().m_128469_(KEY);
        if (NativeTemplateSettings.equipment(mob) && state.m_128425_("equipment", 10)) {
            CompoundTag equipment = state.m_128469_("equipment");
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (equipment.m_128425_(slot.m_20751_(), 10)) {
                    NativeEquipmentSlots.equip(mob, slot, ItemStack.m_41712_(
                        equipment.m_128469_(slot.m_20751_())));
                }
            }
            // Both lancer weapon fields get their own copy of the restored hand item, so neither
            // shares a stack with the mob or with the other.
            if (mob instanceof MountedLancerRiderEntity lancer) {
                lancer.setMainWeapon(mob.m_21205_().m_41777_());
                lancer.setChargeWeapon(mob.m_21205_().m_41777_());
            }
        }
        // Type 9 is an NBT list. The mob's effects are reset only when a saved list exists;
        // entries that fail to parse come back null and are skipped.
        if (state.m_128425_("effects", 9)) {
            mob.m_21219_();
            for (Tag tag : state.m_128437_("effects", 10)) {
                MobEffectInstance effect = MobEffectInstance.m_19560_((CompoundTag) tag);
                if (effect != null) mob.m_7292_(effect);
            }
        }
    }
}
