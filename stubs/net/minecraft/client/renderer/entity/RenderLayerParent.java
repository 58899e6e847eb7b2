// Stand-in for Minecraft's client's RenderLayerParent (not the real class).
package net.minecraft.client.renderer.entity;

public class RenderLayerParent {
}
