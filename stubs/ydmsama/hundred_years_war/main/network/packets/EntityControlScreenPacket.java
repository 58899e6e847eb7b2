// Stand-in for the Hundred Years War mod's EntityControlScreenPacket (not the real class): opens or refreshes a unit's control screen on the client.
package ydmsama.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import ydmsama.hundred_years_war.client.network.ClientPacketHandler;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.network.ServerPacketHandler;

public class EntityControlScreenPacket {
    private final int entityId;
    private final boolean open;
    private final String name;
    private final String attackStrategy;

    public EntityControlScreenPacket(int entityId, boolean open, String name, String attackStrategy) {
        this.entityId = entityId;
        this.open = open;
        this.name = name;
        this.attackStrategy = attackStrategy;
    }

    public int getEntityId() {
        return entityId;
    }

    public boolean isOpen() {
        return open;
    }

    public String getName() {
        return name;
    }

    public String getAttackStrategy() {
        return attackStrategy;
    }

    /** Sends the unit's current state; open asks the client to open the screen, otherwise to refresh it. */
    public static void send(ServerPlayer player, BaseCombatEntity unit, boolean open) {
        ServerPacketHandler.sendToPlayer(new EntityControlScreenPacket(unit.m_19879_(), open,
                unit.m_7755_().getString(), unit.getAttackStrategy().getId()), player);
    }

    public static void encode(EntityControlScreenPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId);
        buffer.writeBoolean(packet.open);
        buffer.m_130072_(packet.name, 256);
        buffer.m_130072_(packet.attackStrategy, 64);
    }

    public static EntityControlScreenPacket decode(FriendlyByteBuf buffer) {
        return new EntityControlScreenPacket(buffer.m_130242_(), buffer.readBoolean(), buffer.m_130136_(256),
                buffer.m_130136_(64));
    }

    public static void handle(EntityControlScreenPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> ClientPacketHandler.handleEntityControlScreen(packet));
        context.get().setPacketHandled(true);
    }
}
