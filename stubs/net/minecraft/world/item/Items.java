// Stand-in for Minecraft's Items (not the real class).
package net.minecraft.world.item;

public class Items {
}
