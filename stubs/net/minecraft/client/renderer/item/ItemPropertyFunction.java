// Stand-in for Minecraft's client's ItemPropertyFunction (not the real class).
package net.minecraft.client.renderer.item;

public class ItemPropertyFunction {
}
