// Stand-in for Minecraft's ArmorItem (not the real class).
package net.minecraft.world.item;

public class ArmorItem {
}
