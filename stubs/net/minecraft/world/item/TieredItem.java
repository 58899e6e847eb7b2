// Stand-in for Minecraft's TieredItem (not the real class).
package net.minecraft.world.item;

public class TieredItem {
}
