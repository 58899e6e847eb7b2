// Stand-in for Minecraft's client's LevelRenderer (not the real class).
package net.minecraft.client.renderer;

public class LevelRenderer {
}
