// Stand-in for Minecraft's Giant (not the real class).
package net.minecraft.world.entity.monster;

public class Giant {
}
