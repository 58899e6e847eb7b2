// Stand-in for the Hundred Years War mod's CommandStaffAddEntityPacket (not the real class): adds a unit to, or removes it from, a command staff's team.
package ydmsama.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class CommandStaffAddEntityPacket {
    private final UUID staffUUID;
    private final UUID entityUUID;
    private final boolean isAdding;

    public CommandStaffAddEntityPacket(UUID staffUUID, UUID entityUUID, boolean isAdding) {
        this.staffUUID = staffUUID;
        this.entityUUID = entityUUID;
        this.isAdding = isAdding;
    }

    public static void encode(CommandStaffAddEntityPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.staffUUID);
        buffer.m_130077_(packet.entityUUID);
        buffer.writeBoolean(packet.isAdding);
    }

    public static CommandStaffAddEntityPacket decode(FriendlyByteBuf buffer) {
        return new CommandStaffAddEntityPacket(buffer.m_130259_(), buffer.m_130259_(), buffer.readBoolean());
    }

    public static void handle(CommandStaffAddEntityPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                StaffTeams.edit(player, packet.staffUUID, packet.entityUUID, packet.isAdding);
            }
        });
        ctx.setPacketHandled(true);
    }
}
