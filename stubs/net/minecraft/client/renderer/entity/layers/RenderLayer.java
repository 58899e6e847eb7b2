// Stand-in for Minecraft's client's RenderLayer (not the real class).
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<T, U> {
}
