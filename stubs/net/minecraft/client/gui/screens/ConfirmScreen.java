// Stand-in for Minecraft's client's ConfirmScreen (not the real class).
package net.minecraft.client.gui.screens;

public class ConfirmScreen {
}
