// Stand-in for Minecraft's client's RemotePlayer (not the real class).
package net.minecraft.client.player;

public class RemotePlayer {
}
