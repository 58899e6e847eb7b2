// Stand-in for Minecraft's Slime (not the real class).
package net.minecraft.world.entity.monster;

public class Slime {
}
