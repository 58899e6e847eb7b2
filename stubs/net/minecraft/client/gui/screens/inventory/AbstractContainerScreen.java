// Stand-in for Minecraft's client's AbstractContainerScreen (not the real class).
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen {
}
