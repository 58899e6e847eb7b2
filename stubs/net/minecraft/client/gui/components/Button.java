// Stand-in for Minecraft's client's Button (not the real class).
package net.minecraft.client.gui.components;

public class Button {
}
