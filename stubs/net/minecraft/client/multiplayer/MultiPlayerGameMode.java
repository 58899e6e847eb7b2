// Stand-in for Minecraft's client's MultiPlayerGameMode (not the real class).
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
}
