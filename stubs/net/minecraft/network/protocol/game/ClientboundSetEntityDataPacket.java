// Stand-in for Minecraft's ClientboundSetEntityDataPacket (not the real class).
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityDataPacket {
}
