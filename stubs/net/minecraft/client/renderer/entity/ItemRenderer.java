// Stand-in for Minecraft's client's ItemRenderer (not the real class).
package net.minecraft.client.renderer.entity;

public class ItemRenderer {
}
