// Stand-in for Minecraft's client's Options (not the real class).
package net.minecraft.client;

public class Options {
}
