// Stand-in for Minecraft's AbstractTexture (not the real class): a texture known to the texture manager; nothing is uploaded.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
