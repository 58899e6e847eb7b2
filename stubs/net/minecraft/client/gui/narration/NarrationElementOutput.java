// Stand-in for Minecraft's client's NarrationElementOutput (not the real class).
package net.minecraft.client.gui.narration;

public class NarrationElementOutput {
}
