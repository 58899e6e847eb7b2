// Stand-in for Minecraft's client's ParticleEngine (not the real class).
package net.minecraft.client.particle;

public class ParticleEngine {
}
