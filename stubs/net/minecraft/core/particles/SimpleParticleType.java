// Stand-in for Minecraft's SimpleParticleType (not the real class).
package net.minecraft.core.particles;

public class SimpleParticleType {
}
