// Stand-in for Minecraft's client's LivingEntityRenderer (not the real class).
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer {
}
