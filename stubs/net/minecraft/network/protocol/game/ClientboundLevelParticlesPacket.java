// Stand-in for Minecraft's ClientboundLevelParticlesPacket (not the real class).
package net.minecraft.network.protocol.game;

public class ClientboundLevelParticlesPacket {
}
