// Stand-in for Minecraft's client's MouseHandler (not the real class).
package net.minecraft.client;

public class MouseHandler {
}
