// Stand-in for Minecraft's client's MultiBufferSource (not the real class).
package net.minecraft.client.renderer;

public class MultiBufferSource {
    public static class BufferSource {
    }
}
