// Stand-in for Minecraft's client's ShaderInstance (not the real class).
package net.minecraft.client.renderer;

public class ShaderInstance {
}
