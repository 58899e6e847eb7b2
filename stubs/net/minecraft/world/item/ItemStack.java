// Stand-in for Minecraft's ItemStack (not the real class).
package net.minecraft.world.item;

public class ItemStack {
}
