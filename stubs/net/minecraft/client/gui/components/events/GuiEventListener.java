// Stand-in for Minecraft's client's GuiEventListener (not the real class).
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}
