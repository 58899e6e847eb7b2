// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket (not the real class): the ids of entities no longer tracked.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(List<Integer> ids) implements Packet<ClientGamePacketListener> {
    public ClientboundRemoveEntitiesPacket {
        ids = List.copyOf(ids);
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130130_(ids.size());
        for (int id : ids) buffer.m_130130_(id);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_182047_(this);
    }
}
