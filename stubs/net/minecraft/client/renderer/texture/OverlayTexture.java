// Stand-in for Minecraft's client's OverlayTexture (not the real class).
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
