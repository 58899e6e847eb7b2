// Stand-in for Minecraft's EnchantmentHelper (not the real class).
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}
