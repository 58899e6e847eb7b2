/*
 * Queues combat requests from clients on the server and answers each with a CombatResponse.
 * receive stores each request in a per-player queue, and tick removes at most one request per
 * player on each call and runs it through CombatService. Both handlers are registered with
 * consumerMainThread and share the unsynchronized REQUESTS map. register must run before any
 * packet is sent. forget and stop throw away queued requests for one player or for all players.
 */
package com.garmera.hywrecruitmentmanager.combat.network;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.client.ClientCombat;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.network.SelectionNetwork;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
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

public final class CombatNetwork {
    private static final String PROTOCOL = "4";
    /**
     * A peer must report exactly PROTOCOL; any other version string fails the equality check on
     * either side.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hyw_recruitment_manager", "combat"),
            () -> PROTOCOL,
            protocol -> PROTOCOL.equals(protocol),
            protocol -> PROTOCOL.equals(protocol));
    /**
     * Each FIFO queue is keyed by the UUID that m_20148_ returns for the sender, and its entry is
     * removed once it is empty or its player is no longer found.
     */
    private static final Map<UUID, ArrayDeque<CombatRequest>> REQUESTS = new HashMap<>();

    private CombatNetwork() {}

    public static void register() {
        // Discriminators 0 and 1 must be unique on this channel and the same on client and server.
        CHANNEL.messageBuilder(CombatRequest.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CombatPackets::encodeRequest)
                .decoder(CombatPackets::decodeRequest)
                .consumerMainThread(CombatNetwork::receive)
                .add();
        CHANNEL.messageBuilder(CombatResponse.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CombatPackets::encodeResponse)
                .decoder(CombatPackets::decodeResponse)
                .consumerMainThread(CombatNetwork::deliver)
                .add();
    }

    public static void send(CombatRequest request) {
        CHANNEL.sendToServer(request);
    }

    private static void receive(CombatRequest request, Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // The context has no sender for a packet that did not come from a server player, so the
        // request is dropped without an answer.
        if (player == null) {
            return;
        }
        ArrayDeque<CombatRequest> pending = REQUESTS.computeIfAbsent(
                player.m_20148_(), ignored -> new ArrayDeque<>());
        // A player can have at most 64 requests waiting; the 65th gets an immediate rate_limited
        // rejection and is not queued.
        if (pending.size() >= 64) {
            sendResponse(player, new CombatResponse(
                    request.requestId(), false, "rate_limited", List.of()));
        } else {
            pending.addLast(request);
        }
    }

    /**
     * Each call runs only the head request of each queue, so a player with 3 queued requests gets
     * answers over 3 calls.
     */
    public static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, ArrayDeque<CombatRequest>>> iterator =
                REQUESTS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ArrayDeque<CombatRequest>> entry = iterator.next();
            // The iterator's remove is used so entries can be dropped while looping without a
            // ConcurrentModificationException; a player who is no longer found loses all queued
            // requests.
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || entry.getValue().isEmpty()) {
                iterator.remove();
                continue;
            }
            CombatRequest request = entry.getValue().removeFirst();
            CombatResponse response;
            try {
                response = CombatService.execute(player, request, true);
            } catch (IllegalArgumentException | IllegalStateException rejected) {
                response = new CombatResponse(
                        request.requestId(), false, "unavailable", List.of());
                HyrmMod.LOGGER.debug("Rejected combat request for {}: {}",
                        player.m_20148_(), rejected.getMessage());
            }
            // The new selection snapshot is sent before the rejection, so the client gets the
            // current selection along with the failure.
            if (response.reason().equals("stale_selection")) {
                SelectionNetwork.sendSnapshot(player, SelectionService.snapshot(player));
            }
            sendResponse(player, response);
            // The entry is removed as soon as its queue drains, so it does not sit in the map
            // until the next call.
            if (entry.getValue().isEmpty()) {
                iterator.remove();
            }
        }
    }

    public static void sendResponse(ServerPlayer player, CombatResponse response) {
        // A FakePlayer has no client connection, so no response is sent to it.
        if (!(player instanceof FakePlayer)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), response);
        }
    }

    public static void forget(ServerPlayer player) {
        REQUESTS.remove(player.m_20148_());
    }

    public static void stop() {
        REQUESTS.clear();
    }

    private static void deliver(
            CombatResponse response,
            Supplier<NetworkEvent.Context> ignored
    ) {
        // The body runs only on the client dist. Wrapping the response in Delivery lets the
        // runnable be a method reference, and ClientCombat is reached only inside Delivery.run.
        DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> {
            Delivery delivery = new Delivery(response);
            return (DistExecutor.SafeRunnable & Serializable) delivery::run;
        });
    }

    private record Delivery(CombatResponse response) {
        private void run() {
            ClientCombat.accept(response);
        }
    }
}
