/*
 * Receives mount requests from clients, queues them per player, and answers each with a
 * MountResponse. receive appends incoming requests to a bounded per-player FIFO queue. tick drains
 * at most one request per player through MountService.execute and sends the result back. forget
 * and stop discard queued work. register also registers the carrier, flight and transport
 * channels, so one call sets up all mount networking.
 */
package com.garmera.hywrecruitmentmanager.mounts.network;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMount;
import com.garmera.hywrecruitmentmanager.mounts.siege.TransportNetwork;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.network.SelectionNetwork;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class MountNetwork {
    private static final String PROTOCOL = "2";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hyw_recruitment_manager", "mounts"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
    /**
     * Pending requests are keyed by player UUID. The map is a plain HashMap with no locking, so
     * receive, tick, forget and stop must all run on one thread; receive already runs on the main
     * thread through consumerMainThread.
     */
    private static final Map<UUID, ArrayDeque<MountRequest>> REQUESTS = new HashMap<>();

    private MountNetwork() {
    }

    public static void register() {
        // Registers the other mount channels first. Each has its own channel, so message index 0
        // can repeat across them.
        CarrierStateNetwork.register();
        FlyingMountNetwork.register();
        TransportNetwork.register();
        CHANNEL.messageBuilder(MountRequest.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MountPackets::encodeRequest).decoder(MountPackets::decodeRequest)
                .consumerMainThread(MountNetwork::receive).add();
        CHANNEL.messageBuilder(MountResponse.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MountPackets::encodeResponse).decoder(MountPackets::decodeResponse)
                .consumerMainThread(MountNetwork::deliver).add();
    }

    public static void send(MountRequest request) {
        CHANNEL.sendToServer(request);
    }

    private static void receive(MountRequest request, Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player == null) return;
        // Caps each queue at 64 entries. With 64 already waiting, a 65th request is answered at
        // once as rate_limited with its own request id and is not queued.
        var queue = REQUESTS.computeIfAbsent(player.m_20148_(), ignored -> new ArrayDeque<>());
        if (queue.size() >= 64) sendResponse(player, new MountResponse(request.requestId(), false, "rate_limited", List.of()));
        else queue.addLast(request);
    }

    // Handles at most one queued request per player each tick
    public static void tick(MinecraftServer server) {
        var iterator = REQUESTS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var player = server.m_6846_().m_11259_(entry.getKey());
            // Entries whose UUID no longer resolves through server.m_6846_().m_11259_, or whose
            // queue is empty, are removed instead of handled.
            if (player == null || entry.getValue().isEmpty()) { iterator.remove(); continue; }
            var request = entry.getValue().removeFirst();
            MountResponse response;
            try {
                response = MountService.execute(player, request);
            } catch (IllegalArgumentException | IllegalStateException exception) {
                response = new MountResponse(request.requestId(), false, "unavailable", List.of());
                HyrmMod.LOGGER.debug("Rejected mounts request for {}: {}", player.m_20148_(), exception.getMessage());
            }
            // A stale_selection result first pushes the player's current selection snapshot, then
            // sends the response.
            if (response.reason().equals("stale_selection"))
                SelectionNetwork.sendSnapshot(player, SelectionService.snapshot(player));
            sendResponse(player, response);
            // Dropping drained entries keeps empty queues out of the map. For example, a player
            // with three queued requests is answered over three ticks.
            if (entry.getValue().isEmpty()) iterator.remove();
        }
    }

    public static void sendResponse(ServerPlayer player, MountResponse response) {
        // FakePlayer instances receive nothing, so responses addressed to them are dropped
        // silently.
        if (!(player instanceof FakePlayer)) CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), response);
    }

    public static void forget(ServerPlayer player) {
        REQUESTS.remove(player.m_20148_());
    }

    public static void stop() {
        REQUESTS.clear();
    }
    private static void deliver(MountResponse response, Supplier<NetworkEvent.Context> ignored) {
        // Responses are applied only on a client dist, and only through Delivery, so ClientMount
        // is reached by that call alone.
        DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> {
            var delivery = new Delivery(response);
            return (DistExecutor.SafeRunnable & Serializable) delivery::run;
        });
    }

    private record Delivery(MountResponse response) {
        private void run() {
            ClientMount.accept(response);
        }
    }
}
