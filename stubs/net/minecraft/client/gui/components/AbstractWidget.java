// Stand-in for Minecraft's client's AbstractWidget (not the real class).
package net.minecraft.client.gui.components;

public class AbstractWidget {
}
