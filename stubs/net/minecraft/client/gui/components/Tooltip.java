// Stand-in for Minecraft's client's Tooltip (not the real class).
package net.minecraft.client.gui.components;

public class Tooltip {
}
