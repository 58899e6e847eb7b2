// Stand-in for Minecraft's client's ContainerObjectSelectionList (not the real class).
package net.minecraft.client.gui.components;

public class ContainerObjectSelectionList {
}
