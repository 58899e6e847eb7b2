// Stand-in for Minecraft's ItemParticleOption (not the real class).
package net.minecraft.core.particles;

public class ItemParticleOption {
}
