// Stand-in for Minecraft's EnchantmentHelper (not the real class): reads and writes a stack's enchantments and sums their effects.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
        // Only the Enchantments list is read, so an enchanted book's stored enchantments are not
        // seen here, though the game reads them for books.
        ListTag list = stack.m_41785_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            Enchantment enchantment = BuiltInRegistries.f_256876_.m_7745_(new ResourceLocation(entry.m_128461_("id")));
            if (enchantment != null) enchantments.put(enchantment, Math.max(0, Math.min(255, entry.m_128451_("lvl"))));
        }
        return enchantments;
    }

    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        enchantments.forEach((enchantment, level) -> {
            ResourceLocation id = BuiltInRegistries.f_256876_.m_7981_(enchantment);
            if (enchantment == null || id == null) return;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", id.toString());
            entry.m_128405_("lvl", level);
            list.add(entry);
        });
        if (list.isEmpty()) stack.m_41749_("Enchantments");
        else stack.m_41784_().m_128365_("Enchantments", list);
    }

    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        return stack.m_41619_() ? 0 : m_44831_(stack).getOrDefault(enchantment, 0);
    }

    public static float m_44833_(ItemStack stack, MobType mobType) {
        float bonus = 0.0F;
        for (Map.Entry<Enchantment, Integer> entry : m_44831_(stack).entrySet()) bonus += entry.getKey().m_7335_(entry.getValue(), mobType);
        return bonus;
    }

    public static int m_44914_(LivingEntity entity) {
        Enchantment fireAspect = BuiltInRegistries.f_256876_.m_7745_(new ResourceLocation("fire_aspect"));
        return fireAspect == null ? 0 : m_44843_(fireAspect, entity.m_21205_());
    }

    public static boolean m_44924_(ItemStack stack) {
        // An entry of level 0 counts here, while the game requires a level above 0.
        return m_44831_(stack).keySet().stream().anyMatch(enchantment ->
                new ResourceLocation("vanishing_curse").equals(BuiltInRegistries.f_256876_.m_7981_(enchantment)));
    }

    // After-hit effects of the victim's and attacker's gear: the stand-in enchantments have none beyond their damage bonus.
    public static void m_44823_(LivingEntity victim, Entity attacker) {
    }

    public static void m_44896_(LivingEntity attacker, Entity target) {
    }
}
