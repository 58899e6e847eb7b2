// Stand-in for Minecraft's client's InventoryScreen (not the real class).
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
}
