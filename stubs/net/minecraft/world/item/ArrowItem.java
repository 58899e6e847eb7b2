// Stand-in for Minecraft's ArrowItem (not the real class).
package net.minecraft.world.item;

public class ArrowItem {
}
