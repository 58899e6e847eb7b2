// Stand-in for Minecraft's Enchantment (not the real class): an enchantment kind with its levels, fitting items and damage bonus.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

public abstract class Enchantment {
    private final Enchantment.Rarity rarity;
    private final EnchantmentCategory category;
    private String descriptionId;

    protected Enchantment(Enchantment.Rarity rarity, EnchantmentCategory category) {
        this.rarity = rarity;
        this.category = category;
    }

    public int m_6586_() {
        return 1;
    }

    public float m_7335_(int level, MobType mobType) {
        return 0.0F;
    }

    public final boolean m_44695_(Enchantment other) {
        return m_5975_(other) && other.m_5975_(this);
    }

    protected boolean m_5975_(Enchantment other) {
        return this != other;
    }

    public boolean m_6081_(ItemStack stack) {
        return category.m_7454_(stack.m_41720_());
    }

    public String m_44704_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_256876_.m_7981_(this);
            descriptionId = id == null ? "enchantment.unregistered" : "enchantment." + id.m_135827_() + "." + id.m_135815_();
        }
        return descriptionId;
    }

    /**
     * The name carries no colour here, but the game's Enchantment styles a curse's name red and
     * any other enchantment's name grey.
     */
    public Component m_44700_(int level) {
        MutableComponent name = Component.m_237115_(m_44704_());
        if (level != 1 || m_6586_() != 1) name.m_130946_(" ").m_7220_(Component.m_237115_("enchantment.level." + level));
        return name;
    }

    public enum Rarity {
        COMMON,
        UNCOMMON,
        RARE,
        VERY_RARE
    }
}
