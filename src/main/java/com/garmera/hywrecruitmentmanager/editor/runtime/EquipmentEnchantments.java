/*
 * Checks that enchantments fit an item stack and applies a map of enchantment ids and levels to it
 * in one step. Every entry is checked before anything is written, so a bad entry throws and leaves
 * the stack as it was.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;

public final class EquipmentEnchantments {
    private EquipmentEnchantments() {
    }

    public static boolean supports(ItemStack stack, Enchantment enchantment) {
        // An empty stack never supports any enchantment.
        return !stack.m_41619_() && enchantment.m_6081_(stack);
    }

    public static ItemStack apply(ItemStack stack, Map<String, Integer> enchantments) {
        // With an empty map, the stack is returned untouched.
        if (enchantments.isEmpty()) return stack;

        LinkedHashMap<Enchantment, Integer> selected = new LinkedHashMap<>();
        enchantments.forEach((id, level) -> {
            ResourceLocation key = ResourceLocation.m_135820_(id);
            Enchantment enchantment = key == null ? null : ForgeRegistries.ENCHANTMENTS.getValue(key);
            // An id that fails to parse, is not registered or does not fit the stack, or a level
            // outside 1 to 255, throws for the whole map.
            if (enchantment == null || !supports(stack, enchantment)
                    || level < 1 || level > 255) {
                throw new IllegalArgumentException("Unsupported enchantment or level: " + id);
            }
            // Each new enchantment is tested against every one accepted so far, so the check
            // covers each pair in map iteration order.
            for (Enchantment previous : selected.keySet()) {
                if (!previous.m_44695_(enchantment)) {
                    throw new IllegalArgumentException("Incompatible equipment enchantments: " + id);
                }
            }
            selected.put(enchantment, level);
        });

        // Reached only after every entry passed, so the stack is written in one call and never
        // holds a partial set.
        EnchantmentHelper.m_44865_(selected, stack);
        return stack;
    }
}
