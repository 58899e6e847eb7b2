// Stand-in for the Hundred Years War mod's ServerPacketHandler (not the real class): HYW's network channel, its messages and the server's sends.
package ydmsama.hundred_years_war.main.network;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.network.packets.ClientNoticePacket;
import ydmsama.hundred_years_war.main.network.packets.CommandStaffAddEntityPacket;
import ydmsama.hundred_years_war.main.network.packets.CommandStaffAttackPacket;
import ydmsama.hundred_years_war.main.network.packets.CommandStaffFollowPacket;
import ydmsama.hundred_years_war.main.network.packets.CommandStaffMovePacket;
import ydmsama.hundred_years_war.main.network.packets.EntityControlScreenPacket;
import ydmsama.hundred_years_war.main.network.packets.EntityNameUpdatePacket;
import ydmsama.hundred_years_war.main.network.packets.EquipmentReplaceRequestPacket;
import ydmsama.hundred_years_war.main.network.packets.RecruitmentOrderPacket;
import ydmsama.hundred_years_war.main.network.packets.ScrollRecallHintRequestPacket;
import ydmsama.hundred_years_war.main.network.packets.SquadCountRequestPacket;
import ydmsama.hundred_years_war.main.network.packets.SquadPacket;
import ydmsama.hundred_years_war.main.network.packets.UnitCommandPacket;

public final class ServerPacketHandler {
    private static final String PROTOCOL = "1";

    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hundred_years_war", "main"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    private static boolean registered;
    private static int nextId;

    private ServerPacketHandler() {
    }

    /** Registers HYW's messages on the channel (once), as HYW's common set-up does; the sends make sure of it. */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        toServer(UnitCommandPacket.class, UnitCommandPacket::encode, UnitCommandPacket::decode, UnitCommandPacket::handle);
        toServer(CommandStaffAddEntityPacket.class, CommandStaffAddEntityPacket::encode,
                CommandStaffAddEntityPacket::decode, CommandStaffAddEntityPacket::handle);
        toServer(CommandStaffAttackPacket.class, CommandStaffAttackPacket::encode, CommandStaffAttackPacket::decode,
                CommandStaffAttackPacket::handle);
        toServer(CommandStaffFollowPacket.class, CommandStaffFollowPacket::encode, CommandStaffFollowPacket::decode,
                CommandStaffFollowPacket::handle);
        toServer(CommandStaffMovePacket.class, CommandStaffMovePacket::encode, CommandStaffMovePacket::decode,
                CommandStaffMovePacket::handle);
        toServer(EntityNameUpdatePacket.class, EntityNameUpdatePacket::encode, EntityNameUpdatePacket::decode,
                EntityNameUpdatePacket::handle);
        toServer(EquipmentReplaceRequestPacket.class, EquipmentReplaceRequestPacket::encode,
                EquipmentReplaceRequestPacket::decode, EquipmentReplaceRequestPacket::handle);
        toServer(RecruitmentOrderPacket.class, RecruitmentOrderPacket::encode, RecruitmentOrderPacket::decode,
                RecruitmentOrderPacket::handle);
        toServer(ScrollRecallHintRequestPacket.class, ScrollRecallHintRequestPacket::encode,
                ScrollRecallHintRequestPacket::decode, ScrollRecallHintRequestPacket::handle);
        toServer(SquadCountRequestPacket.class, SquadCountRequestPacket::encode, SquadCountRequestPacket::decode,
                SquadCountRequestPacket::handle);
        toClient(SquadPacket.class, SquadPacket::encode, SquadPacket::decode, SquadPacket::handle);
        toClient(EntityControlScreenPacket.class, EntityControlScreenPacket::encode, EntityControlScreenPacket::decode,
                EntityControlScreenPacket::handle);
        toClient(ClientNoticePacket.class, ClientNoticePacket::encode, ClientNoticePacket::decode,
                ClientNoticePacket::handle);
    }

    private static <M> void toServer(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        INSTANCE.messageBuilder(type, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(encoder).decoder(decoder).consumerMainThread(handler).add();
    }

    private static <M> void toClient(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        INSTANCE.messageBuilder(type, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(encoder).decoder(decoder).consumerMainThread(handler).add();
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        register();
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(Object message) {
        register();
        INSTANCE.sendToServer(message);
    }

    public static void sendToAll(Object message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                sendToPlayer(message, player);
            }
        }
    }

    private static void notice(ServerPlayer player, String kind, CompoundTag data) {
        sendToPlayer(new ClientNoticePacket(kind, data), player);
    }

    public static void sendScrollRecallHintResponse(ServerPlayer player, UUID unit, boolean recallable) {
        CompoundTag data = new CompoundTag();
        data.m_128362_("Unit", unit);
        data.m_128379_("Recallable", recallable);
        notice(player, "scroll_recall_hint", data);
    }

    /** Tells an owner that an unsupplied unit of theirs took damage. */
    public static void sendNoSupplyDamageHint(ServerPlayer owner) {
        notice(owner, "no_supply_damage", new CompoundTag());
    }

    /** Tells every client to drop follow markers pointing at this entity. */
    public static void sendClearFollowTargetToAll(UUID followed) {
        CompoundTag data = new CompoundTag();
        data.m_128362_("Entity", followed);
        sendToAll(new ClientNoticePacket("clear_follow_target", data));
    }

    public static void sendBetterCombatAttackAnimation(BaseCombatEntity actor, int hand, String name, float length,
            float upswing) {
        attackAnimation(actor, false, hand, name, length, upswing);
    }

    public static void sendBetterCombatAttackAnimationStop(BaseCombatEntity actor, float length) {
        attackAnimation(actor, true, 0, "", length, 0.0F);
    }

    private static void attackAnimation(BaseCombatEntity actor, boolean stop, int hand, String name, float length,
            float upswing) {
        CompoundTag data = new CompoundTag();
        data.m_128405_("Entity", actor.m_19879_());
        data.m_128379_("Stop", stop);
        data.m_128405_("Hand", hand);
        data.m_128359_("Name", name);
        data.m_128350_("Length", length);
        data.m_128350_("Upswing", upswing);
        register();
        INSTANCE.send(PacketDistributor.TRACKING_ENTITY.with(() -> actor), new ClientNoticePacket("attack_animation", data));
    }
}
