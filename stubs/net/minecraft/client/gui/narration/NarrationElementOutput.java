// Stand-in for Minecraft's NarrationElementOutput (not the real class): where widgets describe themselves; narration is off.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
