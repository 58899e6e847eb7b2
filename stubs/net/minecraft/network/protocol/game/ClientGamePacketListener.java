// Stand-in for Minecraft's ClientGamePacketListener (not the real interface): the client side of the game protocol.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void m_5620_(ClientboundAddEntityPacket packet);

    void m_6135_(ClientboundTeleportEntityPacket packet);

    void m_182047_(ClientboundRemoveEntitiesPacket packet);

    void m_6403_(ClientboundSetPassengersPacket packet);
}
