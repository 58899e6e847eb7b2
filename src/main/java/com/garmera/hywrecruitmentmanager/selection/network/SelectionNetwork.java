/*
 * Registers the selection channel and handles its three messages: squad requests and selection
 * requests from client to server, and full selection snapshots from server to client. Selection
 * requests go through SelectionRequestQueue, which processes at most one per player per server
 * tick and keeps the newest extra request for tick() to process later. Squad requests are limited
 * to one per player per tick through SQUAD_TICKS. Both request paths answer with a complete
 * snapshot, and if the service throws IllegalArgumentException they fall back to the player's
 * current server snapshot. register() must run before anything is sent, and forget and stop drop
 * per-player state.
 */
package com.garmera.hywrecruitmentmanager.selection.network;

import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.selection.SquadService;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.garmera.hywrecruitmentmanager.selection.state.SelectionMode;

import io.netty.handler.codec.DecoderException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import ydmsama.hundred_years_war.main.network.ServerPacketHandler;
import ydmsama.hundred_years_war.main.network.packets.SquadCountRequestPacket;
import ydmsama.hundred_years_war.main.network.packets.SquadPacket;

public final class SelectionNetwork {
    /**
     * Both sides accept only an exact match of this string, so peers whose values differ are
     * refused on this channel.
     */
    private static final String PROTOCOL = "2";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("hyw_recruitment_manager", "selection"),
        () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
    /**
     * Shared per-player state; the handlers shown touch it only from main-thread consumers and the
     * player tick event.
     */
    private static final SelectionRequestQueue REQUESTS = new SelectionRequestQueue();
    private static final Map<UUID, Integer> SQUAD_TICKS = new HashMap<>();

    private SelectionNetwork() {
    }

    public static void register() {
        CHANNEL.messageBuilder(SquadRequest.class, 2, NetworkDirection.PLAY_TO_SERVER)
            .encoder((packet, buffer) -> {
                // Wire layout: dimension, revision, number as one byte, then the create flag as
                // one byte.
                buffer.m_130085_(packet.dimension());
                buffer.m_130103_(packet.revision());
                buffer.writeByte(packet.number());
                buffer.writeBoolean(packet.create());
            })
            .decoder(buffer -> {
                var dimension = buffer.m_130281_();
                long revision = buffer.m_130258_();
                int number = buffer.readUnsignedByte();
                int create = buffer.readUnsignedByte();
                // Only accepts a nonnegative revision, a number from 0 to 9, and a create byte of
                // 0 or 1, and the packet must be fully consumed; anything else fails decoding.
                if (revision < 0 || number > 9 || create > 1 || buffer.isReadable()) {
                    throw new DecoderException("Invalid squad request");
                }
                return new SquadRequest(dimension, revision, number, create == 1);
            })
            .consumerMainThread((packet, contextSupplier) -> {
                ServerPlayer player = contextSupplier.get().getSender();
                // Requests are dropped silently, with no snapshot sent back, when there is no
                // sender, when the sender fails either state check, or when the packet's dimension
                // is not the sender's current dimension.
                if (player == null || !player.m_6084_() || player.m_5833_()
                    || !player.m_9236_().m_46472_().m_135782_().equals(packet.dimension())) {
                    return;
                }
                int tick = player.f_8924_.m_129921_();
                // put returns the tick stored before, so a second squad request in the same server
                // tick is ignored. A player's first request finds null and is always handled.
                if (Objects.equals(SQUAD_TICKS.put(player.m_20148_(), tick), tick)) {
                    return;
                }
                try {
                    SelectionSnapshot snapshot = SquadService.apply(
                        player, packet.number(), packet.create(), packet.revision());
                    sendSnapshot(player, snapshot);
                    // The extra SquadPacket with the selected ids is sent only when an existing
                    // squad is used, not when one is created; the squad count refresh follows in
                    // both cases.
                    if (!packet.create()) {
                        ServerPacketHandler.sendToPlayer(new SquadPacket(snapshot.state().selected()), player);
                    }
                    SquadCountRequestPacket.handlePacket(player, new SquadCountRequestPacket());
                } catch (IllegalArgumentException ignored) {
                    // Rejected squad requests still resynchronise the client with the server's
                    // current snapshot.
                    sendSnapshot(player, SelectionService.snapshot(player));
                }
            })
            .add();
        // Selection requests and responses use the shared codec in SelectionPackets.
        CHANNEL.messageBuilder(SelectionRequest.class, 0, NetworkDirection.PLAY_TO_SERVER)
            .encoder(SelectionPackets::encodeRequest)
            .decoder(SelectionPackets::decodeRequest)
            .consumerMainThread(SelectionNetwork::handleRequest)
            .add();
        CHANNEL.messageBuilder(SelectionResponse.class, 1, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(SelectionPackets::encodeResponse)
            .decoder(SelectionPackets::decodeResponse)
            .consumerMainThread(SelectionNetwork::handleResponse)
            .add();
    }

    /**
     * The SelectionRequest constructor validates its fields, so bad arguments throw on the client
     * before anything is sent.
     */
    public static void sendSelection(ResourceLocation dimension, long revision, long requestId, List<UUID> selected) {
        CHANNEL.sendToServer(new SelectionRequest(dimension, revision, requestId, selected));
    }

    public record SquadRequest(ResourceLocation dimension, long revision, int number, boolean create) {
    }

    public static void sendSquad(SquadRequest request) {
        CHANNEL.sendToServer(request);
    }

    public static void sendSnapshot(ServerPlayer player, SelectionSnapshot snapshot) {
        // -1 marks a snapshot that answers no request, and it is the lowest id that
        // SelectionResponse accepts.
        sendResponse(player, new SelectionResponse(snapshot, -1));
    }

    public static void forget(ServerPlayer player) {
        REQUESTS.forget(player.m_20148_());
        SQUAD_TICKS.remove(player.m_20148_());
    }

    public static void stop() {
        REQUESTS.clear();
        SQUAD_TICKS.clear();
    }

    private static void handleRequest(SelectionRequest request, Supplier<NetworkEvent.Context> contextSupplier) {
        ServerPlayer player = contextSupplier.get().getSender();
        // submit returns the request right away when nothing was processed for this player in the
        // current tick. Otherwise it stores the request as pending, replacing any earlier pending
        // one. For example, three requests in tick 100 process the first, and the third overwrites
        // the second. At the end of tick 101, poll processes the third, unless a new request
        // already arrived in tick 101; that request is then processed at once and the stored one
        // is discarded.
        if (player != null) {
            REQUESTS.submit(player.m_20148_(), player.f_8924_.m_129921_(), request)
                .ifPresent(ready -> processRequest(player, ready));
        }
    }

    public static void tick(TickEvent.PlayerTickEvent event) {
        // Polls only once per tick, in the END phase and for server-side players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        REQUESTS.poll(player.m_20148_(), player.f_8924_.m_129921_())
            .ifPresent(ready -> processRequest(player, ready));
    }

    /**
     * The client's list replaces the whole selection. The response always echoes the request id,
     * even on the fallback path, so the client can match it.
     */
    private static void processRequest(ServerPlayer player, SelectionRequest request) {
        SelectionSnapshot snapshot;
        try {
            snapshot = SelectionService.select(player, request.dimension(), request.revision(),
                SelectionMode.REPLACE, request.selected());
        } catch (IllegalArgumentException ignored) {
            snapshot = SelectionService.snapshot(player);
        }
        sendResponse(player, new SelectionResponse(snapshot, request.requestId()));
    }

    private static void sendResponse(ServerPlayer player, SelectionResponse response) {
        // No packet is sent for FakePlayer instances.
        if (!(player instanceof FakePlayer)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), response);
        }
    }

    private static void handleResponse(SelectionResponse response, Supplier<NetworkEvent.Context> contextSupplier) {
        // The delivery runs only on the client distribution. Wrapping it in a record keeps the
        // ClientSelection reference inside that client-only method.
        DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> {
            ClientDelivery delivery = new ClientDelivery(response);
            return delivery::deliver;
        });
    }

    /**
     * Hands the snapshot and acknowledged id to ClientSelection.accept.
     */
    private record ClientDelivery(SelectionResponse response) {
        private void deliver() {
            ClientSelection.accept(response.snapshot(), response.acknowledgedRequestId());
        }
    }
}
