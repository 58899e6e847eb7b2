// Stand-in for the Hundred Years War mod's CommandStaffFollowPacket (not the real class): orders a command staff's team to follow its holder.
package ydmsama.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class CommandStaffFollowPacket {
    private final UUID staffUUID;

    public CommandStaffFollowPacket(UUID staffUUID) {
        this.staffUUID = staffUUID;
    }

    public static void encode(CommandStaffFollowPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.staffUUID);
    }

    public static CommandStaffFollowPacket decode(FriendlyByteBuf buffer) {
        return new CommandStaffFollowPacket(buffer.m_130259_());
    }

    public static void handle(CommandStaffFollowPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) {
                return;
            }
            for (BaseCombatEntity unit : StaffTeams.units(player, packet.staffUUID)) {
                unit.clearCommandedGoals();
                unit.setFollowTarget(player);
            }
        });
        ctx.setPacketHandled(true);
    }
}
