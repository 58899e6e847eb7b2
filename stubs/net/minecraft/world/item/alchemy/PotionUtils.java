// Stand-in for Minecraft's PotionUtils (not the real class).
package net.minecraft.world.item.alchemy;

public class PotionUtils {
}
