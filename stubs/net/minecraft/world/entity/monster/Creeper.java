// Stand-in for Minecraft's Creeper (not the real class).
package net.minecraft.world.entity.monster;

public class Creeper {
}
