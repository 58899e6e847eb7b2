// Stand-in for the Hundred Years War mod's CommandStaffAttackPacket (not the real class): orders a command staff's team to attack an entity.
package ydmsama.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class CommandStaffAttackPacket {
    private final UUID staffUUID;
    private final UUID targetEntityUUID;

    public CommandStaffAttackPacket(UUID staffUUID, UUID targetEntityUUID) {
        this.staffUUID = staffUUID;
        this.targetEntityUUID = targetEntityUUID;
    }

    public static void encode(CommandStaffAttackPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.staffUUID);
        buffer.m_130077_(packet.targetEntityUUID);
    }

    public static CommandStaffAttackPacket decode(FriendlyByteBuf buffer) {
        return new CommandStaffAttackPacket(buffer.m_130259_(), buffer.m_130259_());
    }

    public static void handle(CommandStaffAttackPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || !(player.m_284548_().m_8791_(packet.targetEntityUUID) instanceof LivingEntity target)) {
                return;
            }
            StaffTeams.staff(player, packet.staffUUID).ifPresent(staff ->
                    staff.m_41784_().m_128362_("AttackTargetEntity", packet.targetEntityUUID));
            for (BaseCombatEntity unit : StaffTeams.units(player, packet.staffUUID)) {
                unit.setHywTarget(target);
                unit.setForceAttackTarget(true);
            }
        });
        ctx.setPacketHandled(true);
    }
}
