// Stand-in for Minecraft's Piglin (not the real class).
package net.minecraft.world.entity.monster.piglin;

public class Piglin {
}
