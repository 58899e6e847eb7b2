// Stand-in for Minecraft's EnderDragon (not the real class).
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
