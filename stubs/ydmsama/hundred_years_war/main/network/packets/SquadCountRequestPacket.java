// Stand-in for the Hundred Years War mod's SquadCountRequestPacket (not the real class): the client asks how many units of each squad still exist.
package ydmsama.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.network.ServerPacketHandler;
import ydmsama.hundred_years_war.main.selection.SelectionSystem;

public class SquadCountRequestPacket {
    public SquadCountRequestPacket() {
    }

    public static void encode(SquadCountRequestPacket packet, FriendlyByteBuf buffer) {
    }

    public static SquadCountRequestPacket decode(FriendlyByteBuf buffer) {
        return new SquadCountRequestPacket();
    }

    public static void handle(SquadCountRequestPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> handlePacket(ctx.getSender(), packet));
        ctx.setPacketHandled(true);
    }

    /** Replies with the number of living HYW units left in each of the player's squads. */
    public static void handlePacket(ServerPlayer player, SquadCountRequestPacket packet) {
        if (player == null) {
            return;
        }
        List<SelectionSystem.Squad> squads = SelectionSystem.getSquads().getOrDefault(player.m_20148_(), List.of());
        int[] counts = new int[squads.size()];
        for (int i = 0; i < squads.size(); i++) {
            counts[i] = squads.get(i) == null ? 0
                    : countExistingCombatEntities(player.m_284548_(), squads.get(i).getEntityUUIDs());
        }
        CompoundTag data = new CompoundTag();
        data.m_128385_("Counts", counts);
        ServerPacketHandler.sendToPlayer(new ClientNoticePacket("squad_counts", data), player);
    }

    private static int countExistingCombatEntities(ServerLevel level, List<UUID> ids) {
        int count = 0;
        for (UUID id : ids) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof BaseCombatEntity && entity.m_6084_()) {
                count++;
            }
        }
        return count;
    }
}
