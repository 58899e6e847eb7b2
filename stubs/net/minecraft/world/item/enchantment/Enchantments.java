// Stand-in for Minecraft's Enchantments (not the real class).
package net.minecraft.world.item.enchantment;

public class Enchantments {
}
