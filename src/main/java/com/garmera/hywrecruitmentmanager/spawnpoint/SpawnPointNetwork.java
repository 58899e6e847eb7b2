/*
 * Defines a two-message network channel for picking a saved unit for a spawn point. The client
 * sends a Request, and the server checks it against the player's open spawn point screen, hands it
 * to SpawnPointTemplates.choose and answers with a Reply. On the client the Reply goes to a
 * SpawnSavedUnitsScreen if one is open; otherwise it is dropped. register must run before send.
 */
package com.garmera.hywrecruitmentmanager.spawnpoint;

import com.garmera.hywrecruitmentmanager.spawnpoint.client.SpawnSavedUnitsScreen;

import java.io.Serializable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import ydmsama.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import ydmsama.hundred_years_war.main.spawn.SpawnPointScreenHandler;

public final class SpawnPointNetwork {
    /**
     * Both sides must report protocol version "1" or the channel is refused.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hyw_recruitment_manager", "spawn_point"),
            () -> "1", v -> "1".equals(v), v -> "1".equals(v));
    public record Request(BlockPos pos, int index, long revision, String key, boolean trash) {}
    public record Reply(boolean success, String message) {}

    public static void register() {
        CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder((msg, buf) -> { buf.m_130064_(msg.pos); buf.writeInt(msg.index);
                    buf.writeLong(msg.revision); buf.m_130072_(msg.key, 256);
                    buf.writeBoolean(msg.trash); })
                .decoder(buf -> { var msg = new Request(buf.m_130135_(), buf.readInt(),
                    buf.readLong(), buf.m_130136_(256), buf.readBoolean());
                    // The decoder reads fields in the same order the encoder writes them, and
                    // leftover bytes mean a malformed packet, so the decode fails instead of using
                    // partial data.
                    if (buf.readableBytes() != 0) throw new IllegalArgumentException("Invalid spawn choice");
                    return msg; })
                .consumerMainThread((msg, supplier) -> { var player = supplier.get().getSender();
                    // A null sender means the message did not come from a player, so it is ignored
                    // and no Reply is sent.
                    if (player == null) return; Reply result;
                    try {
                        // The request is accepted only if the position passes the level check, the
                        // player's open menu is a SpawnPointScreenHandler for that same position
                        // that passes its m_6875_ check, and a SpawnPointBlockEntity is at that
                        // position.
                        if (!player.m_284548_().m_46805_(msg.pos) || !(player.f_36096_
                                instanceof SpawnPointScreenHandler handler)
                                || !handler.getBlockPos().equals(msg.pos) || !handler.m_6875_(player)
                                || !(player.m_284548_().m_7702_(msg.pos)
                                instanceof SpawnPointBlockEntity point))
                            throw new IllegalArgumentException("Reopen the spawn point.");
                        SpawnPointTemplates.choose(player, point, msg.index, msg.revision, msg.key, msg.trash);
                        // After choose changes the entries, the block entity's update packet, if
                        // there is one, is sent straight to the requesting player.
                        Packet<ClientGamePacketListener> updatePacket = point.m_58483_();
                        if (updatePacket != null) player.f_8906_.m_9829_(updatePacket);
                        result = new Reply(true, "Saved unit added to the spawn point.");
                    } catch (RuntimeException invalid) {
                        result = new Reply(false, invalid.getMessage() == null
                                ? "The saved unit is no longer available." : invalid.getMessage());
                    }
                    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), result);
                }).add();
        CHANNEL.messageBuilder(Reply.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((msg, buf) -> { buf.writeBoolean(msg.success);
                    buf.m_130072_(msg.message, 512); })
                .decoder(buf -> new Reply(buf.readBoolean(), buf.m_130136_(512)))
                .consumerMainThread((reply, supplier) -> DistExecutor.safeRunWhenOn(Dist.CLIENT,
                        () -> { Delivery delivery = new Delivery(reply);
                            return (DistExecutor.SafeRunnable & Serializable) () -> delivery.run(); }))
                .add();
    }
    public static void send(Request request) { CHANNEL.sendToServer(request); }

    private record Delivery(Reply reply) {
        private void run() {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91080_ instanceof SpawnSavedUnitsScreen screen) screen.reply(reply);
        }
    }
}
