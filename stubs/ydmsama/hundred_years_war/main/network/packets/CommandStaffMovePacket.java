// Stand-in for the Hundred Years War mod's CommandStaffMovePacket (not the real class): sends a command staff's team to a block (priority 3: attack-move).
package ydmsama.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import ydmsama.hundred_years_war.main.entity.utils.FormationManager;

public class CommandStaffMovePacket {
    private final UUID staffUUID;
    private final BlockPos targetPos;
    private final int priority;

    public CommandStaffMovePacket(UUID staffUUID, BlockPos targetPos, int priority) {
        this.staffUUID = staffUUID;
        this.targetPos = targetPos;
        this.priority = priority;
    }

    public static void encode(CommandStaffMovePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.staffUUID);
        buffer.m_130064_(packet.targetPos);
        buffer.m_130130_(packet.priority);
    }

    public static CommandStaffMovePacket decode(FriendlyByteBuf buffer) {
        return new CommandStaffMovePacket(buffer.m_130259_(), buffer.m_130135_(), buffer.m_130242_());
    }

    public static void handle(CommandStaffMovePacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> handlePacket(ctx.getSender(), packet));
        ctx.setPacketHandled(true);
    }

    /** Marks the target on the staff and orders the team there. */
    public static void handlePacket(ServerPlayer player, CommandStaffMovePacket packet) {
        if (player == null) {
            return;
        }
        StaffTeams.staff(player, packet.staffUUID).ifPresent(staff -> {
            CompoundTag marker = new CompoundTag();
            marker.m_128405_("X", packet.targetPos.m_123341_());
            marker.m_128405_("Y", packet.targetPos.m_123342_());
            marker.m_128405_("Z", packet.targetPos.m_123343_());
            staff.m_41784_().m_128365_(packet.priority == 3 ? "AttackMoveBlockPos" : "TargetBlockPos", marker);
        });
        FormationManager.moveByFormationGroups(StaffTeams.units(player, packet.staffUUID), packet.targetPos,
                packet.priority, false);
    }
}
