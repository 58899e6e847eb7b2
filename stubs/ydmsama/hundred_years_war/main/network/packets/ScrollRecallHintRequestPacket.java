// Stand-in for the Hundred Years War mod's ScrollRecallHintRequestPacket (not the real class): the client asks whether a unit could be recalled into a scroll.
package ydmsama.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

import ydmsama.hundred_years_war.main.config.ServerModConfig;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import ydmsama.hundred_years_war.main.network.ServerPacketHandler;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public class ScrollRecallHintRequestPacket {
    private final UUID targetEntityUUID;

    public ScrollRecallHintRequestPacket(UUID targetEntityUUID) {
        this.targetEntityUUID = targetEntityUUID;
    }

    public static void encode(ScrollRecallHintRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.targetEntityUUID);
    }

    public static ScrollRecallHintRequestPacket decode(FriendlyByteBuf buffer) {
        return new ScrollRecallHintRequestPacket(buffer.m_130259_());
    }

    public static void handle(ScrollRecallHintRequestPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> handlePacket(ctx.getSender(), packet));
        ctx.setPacketHandled(true);
    }

    /** An own HYW unit can be recalled when the server allows recalling its kind. */
    public static void handlePacket(ServerPlayer player, ScrollRecallHintRequestPacket packet) {
        if (player == null) {
            return;
        }
        Entity entity = player.m_284548_().m_8791_(packet.targetEntityUUID);
        boolean recallable = entity instanceof BaseCombatEntity unit && ServerRelationHelper.hasControlOver(player, unit)
                && (unit instanceof SiegeUnit ? ServerModConfig.INSTANCE.isAllowSiegeRecall()
                        : ServerModConfig.INSTANCE.isAllowSoldierRecall());
        ServerPacketHandler.sendScrollRecallHintResponse(player, packet.targetEntityUUID, recallable);
    }
}
