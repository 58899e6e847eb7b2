// Stand-in for Minecraft's Enchantments (not the real class): vanilla enchantments, registered under their ids.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobType;
import net.minecraftforge.registries.ForgeRegistries;

public final class Enchantments {
    /**
     * Multishot and piercing stay compatible here because Simple keeps the default check, but in
     * the game each excludes the other.
     */
    public static final Enchantment f_44959_ = register("multishot", new Simple(Enchantment.Rarity.RARE, EnchantmentCategory.CROSSBOW, 1));

    static {
        register("sharpness", new DamageBonus(0, null));
        register("smite", new DamageBonus(1, MobType.f_21641_));
        register("bane_of_arthropods", new DamageBonus(2, MobType.f_21642_));
        register("knockback", new Simple(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.WEAPON, 2));
        register("fire_aspect", new Simple(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, 2));
        register("looting", new Simple(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, 3));
        register("protection", new Simple(Enchantment.Rarity.COMMON, EnchantmentCategory.ARMOR, 4));
        register("unbreaking", new Simple(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.BREAKABLE, 3));
        register("power", new Simple(Enchantment.Rarity.COMMON, EnchantmentCategory.BOW, 5));
        register("punch", new Simple(Enchantment.Rarity.RARE, EnchantmentCategory.BOW, 2));
        register("flame", new Simple(Enchantment.Rarity.RARE, EnchantmentCategory.BOW, 1));
        register("infinity", new Simple(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.BOW, 1));
        register("quick_charge", new Simple(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.CROSSBOW, 3));
        register("piercing", new Simple(Enchantment.Rarity.COMMON, EnchantmentCategory.CROSSBOW, 4));
        // Binding curse is put in ARMOR here, while the game puts it in a wearable category that
        // also takes worn items that are not armour.
        register("binding_curse", new Simple(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.ARMOR, 1));
        register("vanishing_curse", new Simple(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.VANISHABLE, 1));
    }

    private Enchantments() {
    }

    private static Enchantment register(String name, Enchantment enchantment) {
        // Forge's enchantment registry is the game's: the enchantment is named in both.
        ForgeRegistries.ENCHANTMENTS.register(new ResourceLocation(name), enchantment);
        return enchantment;
    }

    private static class Simple extends Enchantment {
        private final int maxLevel;

        Simple(Enchantment.Rarity rarity, EnchantmentCategory category, int maxLevel) {
            super(rarity, category);
            this.maxLevel = maxLevel;
        }

        @Override
        public int m_6586_() {
            return maxLevel;
        }
    }

    // Sharpness adds to every hit; smite and bane add more, against their mob type only. They exclude each other.
    private static final class DamageBonus extends Simple {
        private final int kind;
        private final MobType target;

        DamageBonus(int kind, MobType target) {
            super(kind == 0 ? Enchantment.Rarity.COMMON : Enchantment.Rarity.UNCOMMON, EnchantmentCategory.WEAPON, 5);
            this.kind = kind;
            this.target = target;
        }

        @Override
        public float m_7335_(int level, MobType mobType) {
            if (kind == 0) return 1.0F + Math.max(0, level - 1) * 0.5F;
            return mobType == target ? level * 2.5F : 0.0F;
        }

        @Override
        protected boolean m_5975_(Enchantment other) {
            return !(other instanceof DamageBonus);
        }
    }
}
