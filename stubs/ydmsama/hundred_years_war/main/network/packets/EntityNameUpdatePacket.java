// Stand-in for the Hundred Years War mod's EntityNameUpdatePacket (not the real class): renames a unit from its control screen.
package ydmsama.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public class EntityNameUpdatePacket {
    private final int entityId;
    private final String name;

    public EntityNameUpdatePacket(int entityId, String name) {
        this.entityId = entityId;
        this.name = name;
    }

    public static void encode(EntityNameUpdatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId);
        buffer.m_130072_(packet.name, 64);
    }

    public static EntityNameUpdatePacket decode(FriendlyByteBuf buffer) {
        return new EntityNameUpdatePacket(buffer.m_130242_(), buffer.m_130136_(64));
    }

    public static void handle(EntityNameUpdatePacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> handlePacket(ctx.getSender(), packet));
        ctx.setPacketHandled(true);
    }

    /** Renames a unit the player controls (a blank name clears it) and refreshes the player's screen. */
    public static void handlePacket(ServerPlayer player, EntityNameUpdatePacket packet) {
        if (player == null) {
            return;
        }
        Entity entity = player.m_9236_().m_6815_(packet.entityId);
        if (!(entity instanceof BaseCombatEntity unit) || !ServerRelationHelper.hasControlOver(player, unit)) {
            return;
        }
        String name = packet.name.strip();
        unit.m_6593_(name.isEmpty() ? null : Component.m_237113_(name));
        EntityControlScreenPacket.send(player, unit, false);
    }
}
