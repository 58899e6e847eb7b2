// Stand-in for Minecraft's client's EditBox (not the real class).
package net.minecraft.client.gui.components;

public class EditBox {
}
