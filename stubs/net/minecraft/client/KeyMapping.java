// Stand-in for Minecraft's client's KeyMapping (not the real class).
package net.minecraft.client;

public class KeyMapping {
}
