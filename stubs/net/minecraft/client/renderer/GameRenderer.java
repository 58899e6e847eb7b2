// Stand-in for Minecraft's client's GameRenderer (not the real class).
package net.minecraft.client.renderer;

public class GameRenderer {
}
