// Stand-in for Minecraft's client's LocalPlayer (not the real class).
package net.minecraft.client.player;

public class LocalPlayer {
}
