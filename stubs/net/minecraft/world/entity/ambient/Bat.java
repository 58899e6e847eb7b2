// Stand-in for Minecraft's Bat (not the real class).
package net.minecraft.world.entity.ambient;

public class Bat {
}
