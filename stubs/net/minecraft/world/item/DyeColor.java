// Stand-in for Minecraft's DyeColor (not the real class).
package net.minecraft.world.item;

public class DyeColor {
}
