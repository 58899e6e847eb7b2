// Stand-in for Minecraft's Explosion (not the real class).
package net.minecraft.world.level;

public class Explosion {
}
