// Stand-in for Minecraft's ClientboundSetPassengersPacket (not the real class): a tracked vehicle's passenger ids, in order.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundSetPassengersPacket(int vehicle, List<Integer> passengers) implements Packet<ClientGamePacketListener> {
    public ClientboundSetPassengersPacket {
        passengers = List.copyOf(passengers);
    }

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this(vehicle.m_19879_(), vehicle.m_20197_().stream().map(Entity::m_19879_).toList());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130130_(vehicle);
        buffer.m_130130_(passengers.size());
        for (int id : passengers) buffer.m_130130_(id);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_6403_(this);
    }
}
