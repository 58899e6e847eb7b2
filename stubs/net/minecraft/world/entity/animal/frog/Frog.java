// Stand-in for Minecraft's Frog (not the real class).
package net.minecraft.world.entity.animal.frog;

public class Frog {
}
