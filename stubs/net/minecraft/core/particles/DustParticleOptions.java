// Stand-in for Minecraft's DustParticleOptions (not the real class).
package net.minecraft.core.particles;

public class DustParticleOptions {
}
