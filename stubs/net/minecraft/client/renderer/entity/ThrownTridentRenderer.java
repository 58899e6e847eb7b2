// Stand-in for Minecraft's client's ThrownTridentRenderer (not the real class).
package net.minecraft.client.renderer.entity;

public class ThrownTridentRenderer {
}
