// Stand-in for Minecraft's Zoglin (not the real class).
package net.minecraft.world.entity.monster;

public class Zoglin {
}
