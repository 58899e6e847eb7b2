// Stand-in for Minecraft's client's Particle (not the real class).
package net.minecraft.client.particle;

public class Particle {
}
