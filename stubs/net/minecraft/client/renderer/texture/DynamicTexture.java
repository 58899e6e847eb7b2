// Stand-in for Minecraft's client's DynamicTexture (not the real class).
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
