// Stand-in for Minecraft's client's RenderType (not the real class).
package net.minecraft.client.renderer;

public class RenderType {
}
