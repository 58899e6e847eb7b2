// Stand-in for Minecraft's ServerGamePacketListenerImpl (not the real class).
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
