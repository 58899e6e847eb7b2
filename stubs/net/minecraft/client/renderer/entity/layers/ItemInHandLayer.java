// Stand-in for Minecraft's client's ItemInHandLayer (not the real class).
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer {
}
