// Stand-in for Minecraft's Blaze (not the real class).
package net.minecraft.world.entity.monster;

public class Blaze {
}
