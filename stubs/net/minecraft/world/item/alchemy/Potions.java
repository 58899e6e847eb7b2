// Stand-in for Minecraft's Potions (not the real class).
package net.minecraft.world.item.alchemy;

public class Potions {
}
