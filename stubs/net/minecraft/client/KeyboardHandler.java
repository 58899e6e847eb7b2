// Stand-in for Minecraft's client's KeyboardHandler (not the real class).
package net.minecraft.client;

public class KeyboardHandler {
}
