// Stand-in for the Hundred Years War mod's SquadPacket (not the real class): the server's selection of units, sent to the client.
package ydmsama.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import ydmsama.hundred_years_war.client.network.ClientPacketHandler;

public class SquadPacket {
    private final List<UUID> entityUUIDs;

    public SquadPacket(List<UUID> entityUUIDs) {
        this.entityUUIDs = List.copyOf(entityUUIDs);
    }

    public List<UUID> getEntityUUIDs() {
        return entityUUIDs;
    }

    public static void encode(SquadPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityUUIDs.size());
        packet.entityUUIDs.forEach(buffer::m_130077_);
    }

    public static SquadPacket decode(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        if (size < 0 || size > 4096) {
            throw new IllegalArgumentException("Too many squad members: " + size);
        }
        List<UUID> ids = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ids.add(buffer.m_130259_());
        }
        return new SquadPacket(ids);
    }

    public static void handle(SquadPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> ClientPacketHandler.handleSquad(packet));
        context.get().setPacketHandled(true);
    }
}
