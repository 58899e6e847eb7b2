// Stand-in for Minecraft's client's ParticleRenderType (not the real class).
package net.minecraft.client.particle;

public class ParticleRenderType {
}
