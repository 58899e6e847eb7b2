// Stand-in for Minecraft's Drowned (not the real class).
package net.minecraft.world.entity.monster;

public class Drowned {
}
