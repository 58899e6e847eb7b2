// Stand-in for Minecraft's client's GuiGraphics (not the real class).
package net.minecraft.client.gui;

public class GuiGraphics {
}
