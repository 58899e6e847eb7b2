// Stand-in for the Hundred Years War mod's WeaponTypeHelper (not the real class): sorts held items into weapon kinds by class and item id.
package ydmsama.hundred_years_war.main.utils;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class WeaponTypeHelper {
    private WeaponTypeHelper() {
    }

    public static boolean isShieldLikeItem(ItemStack stack) {
        return named(stack, "shield");
    }

    public static boolean isSwordLikeWeapon(ItemStack stack) {
        return named(stack, "sword");
    }

    public static boolean isAxeLikeWeapon(ItemStack stack) {
        return named(stack, "axe") && !named(stack, "pickaxe");
    }

    public static boolean isBowLikeWeapon(ItemStack stack) {
        return stack.m_41720_() instanceof BowItem || named(stack, "bow") && !isCrossbowLikeWeapon(stack);
    }

    public static boolean isCrossbowLikeWeapon(ItemStack stack) {
        return stack.m_41720_() instanceof CrossbowItem || named(stack, "crossbow");
    }

    public static boolean isLanceLikeWeapon(ItemStack stack) {
        return named(stack, "lance");
    }

    public static boolean isPikeLikeWeapon(ItemStack stack) {
        return named(stack, "pike") || named(stack, "spear") || named(stack, "halberd");
    }

    private static boolean named(ItemStack stack, String kind) {
        if (stack.m_41619_()) {
            return false;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.m_135815_().toLowerCase(Locale.ROOT).contains(kind);
    }
}
