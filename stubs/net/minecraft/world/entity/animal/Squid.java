// Stand-in for Minecraft's Squid (not the real class).
package net.minecraft.world.entity.animal;

public class Squid {
}
