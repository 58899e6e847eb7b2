// Stand-in for Minecraft's EnchantmentCategory (not the real class): which items an enchantment fits.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TieredItem;

public enum EnchantmentCategory {
    ARMOR,
    WEAPON,
    DIGGER,
    BOW,
    CROSSBOW,
    BREAKABLE,
    VANISHABLE;

    public boolean m_7454_(Item item) {
        return switch (this) {
            case ARMOR -> item instanceof ArmorItem;
            // Both take any tiered item here, while the game splits them into swords and digging
            // tools.
            case WEAPON, DIGGER -> item instanceof TieredItem;
            case BOW -> item instanceof BowItem;
            case CROSSBOW -> item instanceof CrossbowItem;
            case BREAKABLE -> item.m_41465_();
            case VANISHABLE -> item.m_41465_() || item instanceof ArmorItem;
        };
    }
}
