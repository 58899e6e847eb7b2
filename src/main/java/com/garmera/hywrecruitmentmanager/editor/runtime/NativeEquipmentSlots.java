/*
 * Puts an item into a mob's equipment slot, with the attempt wrapped in ManagedEquipment.write.
 * The native setter is tried first and verified by reading the slot back. If the slot does not
 * show the item, the old stack is put back and each public non-static Container field of the mob's
 * class is tried in turn. Each container is written directly and rolled back from a snapshot when
 * the slot still does not reflect the item.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/** Writes native equipment slots, falling back to reflected write-through inventories. */
public final class NativeEquipmentSlots {
    /**
     * ClassValue computes the field list once per class; getFields returns only public fields,
     * inherited ones included.
     */
    private static final ClassValue<List<Field>> INVENTORIES = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            var fields = new ArrayList<Field>();
            for (var field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())
                        && Container.class.isAssignableFrom(field.getType())) fields.add(field);
            }
            return List.copyOf(fields);
        }
    };

    private NativeEquipmentSlots() {
    }

    public static boolean equip(Mob mob, EquipmentSlot slot, ItemStack desired) {
        return ManagedEquipment.write(() -> equipNative(mob, slot, desired));
    }

    private static boolean equipNative(Mob mob, EquipmentSlot slot, ItemStack desired) {
        var previous = mob.m_6844_(slot);
        // A slot that already holds an equal stack succeeds without any write.
        if (equal(previous, desired)) return true;
        ItemStack nativePrevious = ItemStack.f_41583_;
        int nativeIndex = 0;
        // Walks the hand or the armour list, according to the slot type, up to the slot's index;
        // for index 1 it stops at the second element, the stack restored if the native write
        // fails.
        for (var value : slot.m_20743_() == EquipmentSlot.Type.HAND
                ? mob.m_6167_() : mob.m_6168_()) {
            if (nativeIndex++ == slot.m_20749_()) {
                nativePrevious = value;
                break;
            }
        }
        mob.m_8061_(slot, desired);
        // The write is confirmed by reading the slot back, since a mob may keep the visible stack
        // elsewhere.
        if (equal(mob.m_6844_(slot), desired)) return true;
        mob.m_8061_(slot, nativePrevious);
        for (var field : INVENTORIES.get(mob.getClass())) {
            try {
                // Fields that are null, hold no Container, or report a size outside 1 to 256 are
                // skipped.
                if (!(field.get(mob) instanceof Container inventory)
                        || inventory.m_6643_() < 1 || inventory.m_6643_() > 256) continue;
                var snapshot = new ArrayList<ItemStack>();
                int position = -1;
                for (int index = 0; index < inventory.m_6643_(); index++) {
                    var value = inventory.m_8020_(index);
                    // Every stack is copied so the whole container can be rolled back if this
                    // field turns out not to feed the slot.
                    snapshot.add(value.m_41777_());
                    // The identity comparison finds the exact stack object the slot returned; an
                    // empty previous stack is never matched.
                    if (!previous.m_41619_() && value == previous) position = index;
                }
                // Without a match, a non-empty item goes into the first empty index; clearing a
                // slot with no match skips this container.
                if (position < 0 && !desired.m_41619_()) {
                    for (int index = 0; index < inventory.m_6643_(); index++) {
                        if (inventory.m_8020_(index).m_41619_()) { position = index; break; }
                    }
                }
                if (position < 0 || !inventory.m_7013_(position, desired)) continue;
                inventory.m_6836_(position, desired);
                inventory.m_6596_();
                if (equal(mob.m_6844_(slot), desired)) return true;
                // The slot did not reflect the write, so every index is restored from the snapshot
                // before the next field is tried.
                for (int index = 0; index < snapshot.size(); index++) {
                    inventory.m_6836_(index, snapshot.get(index));
                }
                inventory.m_6596_();
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                // Try the next inventory field.
            }
        }
        return false;
    }

    private static boolean equal(ItemStack first, ItemStack second) {
        // Two empty stacks are equal; otherwise m_150942_ must hold and the counts must match.
        return (first.m_41619_() && second.m_41619_())
                || (ItemStack.m_150942_(first, second) && first.m_41613_() == second.m_41613_());
    }
}
