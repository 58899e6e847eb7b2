// Stand-in for Minecraft's client's Minecraft (not the real class).
package net.minecraft.client;

public class Minecraft {
}
