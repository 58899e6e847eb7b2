// Stand-in for Minecraft's client's Screen (not the real class).
package net.minecraft.client.gui.screens;

public class Screen {
}
