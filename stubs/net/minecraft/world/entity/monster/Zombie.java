// Stand-in for Minecraft's Zombie (not the real class).
package net.minecraft.world.entity.monster;

public class Zombie {
}
