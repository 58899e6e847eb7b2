// Stand-in for Minecraft's client's ItemProperties (not the real class).
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
