// Stand-in for Minecraft's client's TextureAtlas (not the real class).
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
