/*
 * Carries formation requests from client to server, and results plus per-entity group membership
 * from server to client, over one channel with three message types. Incoming requests are appended
 * to a per-player queue in receive. tick takes at most one request from each player's queue per
 * call, runs it through FormationService.execute and answers through sendResponse, which also
 * reports the routes of accepted placements on the movement channel. Membership lives in a shared
 * weak map on each side: the server updates it through membership and pushes changes to tracking
 * players, and the client applies them in MembershipDelivery. forget and stop discard pending
 * requests for one player or for all.
 */
package com.garmera.hywrecruitmentmanager.formation.network;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.formation.FormationService;
import com.garmera.hywrecruitmentmanager.formation.client.ClientFormation;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationLayout;
import com.garmera.hywrecruitmentmanager.movement.network.MovementNetwork;
import com.garmera.hywrecruitmentmanager.movement.network.MovementResponse;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.network.SelectionNetwork;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Logical-pair transport for formation commands and results.
 *
 * <p>Each player's requests are queued and one of them is executed per server tick. The queue is
 * bounded so that a flood of requests is rejected instead of becoming an unbounded work buffer.
 */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class FormationNetwork {

    /**
     * Both acceptance predicates compare against this same string, so client and server connect on
     * this channel only when they carry identical values; any change to a message layout here
     * needs a new value on both sides.
     */
    private static final String PROTOCOL = "4";
    /** Formation group of each member entity; weak keys let unloaded entities drop out. */
    private static final Map<Entity, UUID> MEMBERSHIP = Collections.synchronizedMap(new WeakHashMap<>());
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("hyw_recruitment_manager", "formation"),
        () -> PROTOCOL,
        PROTOCOL::equals,
        PROTOCOL::equals
    );
    /**
     * Pending requests per player UUID, in arrival order. It is a plain HashMap touched from
     * receive, which runs on the main thread through consumerMainThread, and from tick, forget and
     * stop. Entries are created lazily on a player's first request and removed by tick once the
     * queue is empty or the player is offline.
     */
    private static final Map<UUID, ArrayDeque<FormationRequest>> REQUESTS = new HashMap<>();

    private FormationNetwork() {}

    public static void register() {
        // Discriminators 0, 1 and 2 identify the three messages on the wire, so renumbering one
        // breaks compatibility with the other side unless PROTOCOL changes too.
        CHANNEL.messageBuilder(FormationRequest.class, 0, NetworkDirection.PLAY_TO_SERVER)
            .encoder(FormationPackets::encodeRequest)
            .decoder(FormationPackets::decodeRequest)
            .consumerMainThread(FormationNetwork::receive)
            .add();
        CHANNEL.messageBuilder(FormationResponse.class, 1, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(FormationPackets::encodeResponse)
            .decoder(FormationPackets::decodeResponse)
            .consumerMainThread(FormationNetwork::deliver)
            .add();
        CHANNEL.messageBuilder(Membership.class, 2, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((packet, buf) -> {
                // Field order here must match the decoder below: numeric id, entity UUID, a
                // presence flag, then the group UUID only when present, so a null group costs just
                // the flag.
                buf.m_130130_(packet.id);
                buf.m_130077_(packet.entity);
                buf.writeBoolean(packet.group != null);
                if (packet.group != null) buf.m_130077_(packet.group);
            })
            .decoder(buf -> {
                Membership packet = new Membership(
                    buf.m_130242_(), buf.m_130259_(), buf.readBoolean() ? buf.m_130259_() : null);
                // A negative id or any leftover byte makes the whole packet invalid instead of
                // being ignored.
                if (packet.id < 0 || buf.readableBytes() != 0) {
                    throw new IllegalArgumentException("Invalid formation membership");
                }
                return packet;
            })
            .consumerMainThread((packet, ctx) -> DistExecutor.safeRunWhenOn(
                Dist.CLIENT, () -> new MembershipDelivery(packet)::run))
            .add();
    }

    /**
     * Returns null when the entity has no group or no membership has been recorded for it on this
     * side.
     */
    public static UUID group(Entity unit) {
        return MEMBERSHIP.get(unit);
    }

    /** Updates the local membership and tells every player tracking the entity. */
    public static void membership(Entity unit, UUID group) {
        // A null group means removal on both sides: the entry is dropped here and the packet
        // carries an absent group so clients drop theirs too.
        if (group == null) MEMBERSHIP.remove(unit);
        else MEMBERSHIP.put(unit, group);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> unit),
            new Membership(unit.m_19879_(), unit.m_20148_(), group));
    }

    /** Sends the membership of a newly tracked member to the observing player. */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        UUID group = group(event.getTarget());
        // Only a real server player starting to track an entity that has a group gets a packet;
        // entities without a group send nothing.
        if (group != null && event.getEntity() instanceof ServerPlayer observer && !(observer instanceof FakePlayer)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer),
                new Membership(event.getTarget().m_19879_(), event.getTarget().m_20148_(), group));
        }
    }

    /**
     * Membership header. The numeric ID is used for the client lookup and {@code entity} confirms
     * that the found entity is the intended one.
     */
    private record Membership(int id, UUID entity, UUID group) {}

    private record MembershipDelivery(Membership packet) {
        private void run() {
            // With no client level loaded there is nothing to update and the message is dropped.
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) return;
            Entity unit = level.m_6815_(packet.id);
            // An unknown id or a UUID mismatch drops the update silently instead of tagging the
            // wrong entity.
            if (unit == null || !unit.m_20148_().equals(packet.entity)) return;
            if (packet.group == null) MEMBERSHIP.remove(unit);
            else MEMBERSHIP.put(unit, packet.group);
        }
    }

    public static void send(FormationRequest request) {
        CHANNEL.sendToServer(request);
    }

    private static void receive(FormationRequest request, Supplier<NetworkEvent.Context> context) {
        ServerPlayer sender = context.get().getSender();
        // Requests that arrive without a sending server player are ignored.
        if (sender == null) return;
        ArrayDeque<FormationRequest> queue =
            REQUESTS.computeIfAbsent(sender.m_20148_(), ignored -> new ArrayDeque<>());
        // At most 64 requests wait per player; with 64 already queued, a new one, such as the 65th
        // unprocessed request of a burst, is answered at once with rate_limited and never queued.
        if (queue.size() >= 64) {
            sendResponse(sender, new FormationResponse(request.requestId(), false, "rate_limited", List.of()));
            return;
        }
        queue.addLast(request);
    }

    public static void tick(MinecraftServer server) {
        // Each pass serves at most one request per player, so a player with 10 queued requests is
        // served over 10 calls.
        for (var iterator = REQUESTS.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // Queues of players no longer on the player list are discarded unprocessed, and empty
            // queues are removed.
            if (player == null || entry.getValue().isEmpty()) { iterator.remove(); continue; }
            FormationRequest request = entry.getValue().removeFirst();
            FormationResponse response;
            try {
                // Bad input rejected with these two exception types becomes an unavailable
                // response, so the loop continues for the other players; any other exception type
                // leaves tick.
                response = FormationService.execute(player, request);
            } catch (IllegalArgumentException | IllegalStateException rejected) {
                response = new FormationResponse(request.requestId(), false, "unavailable", List.of());
                HyrmMod.LOGGER.debug("Rejected formation request for {}: {}",
                    player.m_20148_(), rejected.getMessage());
            }
            // A stale selection gets a fresh snapshot so the client can resynchronise.
            if ("stale_selection".equals(response.reason())) {
                // The snapshot is sent before the rejection itself.
                SelectionNetwork.sendSnapshot(player, SelectionService.snapshot(player));
            }
            sendResponse(player, response);
            // Removing the entry right after its last request keeps REQUESTS limited to players
            // with pending work.
            if (entry.getValue().isEmpty()) iterator.remove();
        }
    }

    public static void sendResponse(ServerPlayer player, FormationResponse response) {
        // Fake players get no formation packet, but the movement report below is still built and
        // handed to MovementNetwork.
        if (!(player instanceof FakePlayer)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), response);
        }
        // Accepted placements also report each member's route through the movement channel.
        if (!response.accepted() || response.reason().equals("waypoint_reached")) return;
        var units = response.slots().stream().map(FormationLayout.Slot::memberId).toList();
        // One ACTIVE UnitResult per accepted slot, each carrying the route FormationService
        // returns for that member id.
        List<MovementResponse.UnitResult> results = units.stream()
            .map(id -> new MovementResponse.UnitResult(
                id, MovementResponse.UnitStatus.ACTIVE, FormationService.route(player, id)))
            .toList();
        // A -1 id marks this movement response as not tied to any movement request; an accepted
        // result with no slots sends nothing.
        if (!results.isEmpty()) MovementNetwork.sendResponse(player,
            new MovementResponse(-1L, MovementResponse.Result.APPLIED, results));
    }

    /**
     * Drops the player's unprocessed requests without answering them.
     */
    public static void forget(ServerPlayer player) {
        REQUESTS.remove(player.m_20148_());
    }

    public static void stop() {
        // Clears every player's pending requests; nothing is sent to anyone.
        REQUESTS.clear();
    }

    private static void deliver(FormationResponse response, Supplier<NetworkEvent.Context> ignored) {
        // DistExecutor runs the Delivery only on the client, so ClientFormation is not touched on
        // a dedicated server.
        DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> new Delivery(response)::run);
    }

    private record Delivery(FormationResponse response) {
        private void run() {
            ClientFormation.accept(response);
        }
    }
}
