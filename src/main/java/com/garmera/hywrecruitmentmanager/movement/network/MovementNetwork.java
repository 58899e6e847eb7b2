/*
 * Runs the movement channel between client and server. Movement requests are queued per player in
 * REQUESTS, and each tick call executes at most one per player through MovementService, replying
 * with a MovementResponse. Altitude requests are checked for range and against the current
 * selection, then applied as soon as they are handled. tick also rebuilds debug route overlays for
 * each real player and sends them only when they differ from the copy kept in LAST_ROUTES. forget
 * drops one player's entries from both maps, stop clears both, and register must run before
 * anything is sent.
 */
package com.garmera.hywrecruitmentmanager.movement.network;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.FlightAltitude;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.movement.client.ClientMovement;
import com.garmera.hywrecruitmentmanager.movement.client.PathRouteOverlay;
import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedGroundNodeEvaluator;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.network.SelectionNetwork;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import ydmsama.hundred_years_war.main.entity.pathing.GroupPathingManager;

public final class MovementNetwork {

    /**
     * Both sides must report this same PROTOCOL string, or the accept predicates reject the
     * channel.
     */
    private static final String PROTOCOL = "8";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hyw_recruitment_manager", "movement"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
    /**
     * Pending movement requests keyed by player UUID, capped at 64 per player. The map is touched
     * only from consumerMainThread handlers and tick, with no locking.
     */
    private static final Map<UUID, ArrayDeque<MovementRequest>> REQUESTS = new HashMap<>();
    /**
     * The RouteSync last sent to each player, kept so an unchanged route set is not sent again.
     */
    private static final Map<UUID, RouteSync> LAST_ROUTES = new HashMap<>();

    private MovementNetwork() {
    }

    public static void register() {
        CHANNEL.messageBuilder(MovementRequest.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MovementPackets::encodeRequest)
                .decoder(MovementPackets::decodeRequest)
                .consumerMainThread(MovementNetwork::receive)
                .add();
        CHANNEL.messageBuilder(MovementResponse.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MovementPackets::encodeResponse)
                .decoder(MovementPackets::decodeResponse)
                .consumerMainThread(MovementNetwork::deliver)
                .add();
        // Altitude requests skip the REQUESTS queue and take effect inside the handler.
        CHANNEL.messageBuilder(AltitudeRequest.class, 2, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> {
                    buffer.m_130085_(packet.dimension());
                    buffer.m_130103_(packet.selectionRevision());
                    buffer.m_130130_(packet.height());
                    buffer.writeBoolean(packet.fixed());
                })
                .decoder(buffer -> new AltitudeRequest(buffer.m_130281_(), buffer.m_130258_(),
                        buffer.m_130242_(), buffer.readBoolean()))
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    // Heights outside -1..128 are dropped. AltitudeDelivery repeats the same range
                    // check on the client.
                    if (player == null || packet.height() < -1 || packet.height() > 128) {
                        return;
                    }
                    var selected = com.garmera.hywrecruitmentmanager.selection.SelectionService.snapshot(player);
                    // A request built for another dimension or an older selection revision is
                    // ignored, the same rule LocomotionNetwork.apply uses.
                    if (!selected.dimension().equals(packet.dimension())
                            || selected.state().revision() != packet.selectionRevision()) {
                        return;
                    }
                    MovementService.setFlightAltitude(player, packet.height(), packet.fixed());
                })
                .add();
        CHANNEL.messageBuilder(AltitudeSync.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    // The field order entityId, uuid, height, fixed, level must match the
                    // decoder's reads below.
                    buffer.m_130130_(packet.entityId()); buffer.m_130077_(packet.uuid()); buffer.m_130130_(packet.height());
                    buffer.writeBoolean(packet.fixed()); buffer.writeDouble(packet.level());
                })
                .decoder(buffer -> new AltitudeSync(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130242_(),
                        buffer.readBoolean(), buffer.readDouble()))
                .consumerMainThread((packet, context) -> DistExecutor.safeRunWhenOn(Dist.CLIENT, () ->
                        (DistExecutor.SafeRunnable & Serializable) new AltitudeDelivery(packet)::run))
                .add();
        CHANNEL.messageBuilder(RouteSync.class, 4, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    buffer.m_130085_(packet.dimension());
                    // The node count is written before the nodes, so the decoder can check it
                    // before allocating the list.
                    buffer.m_130130_(packet.nodes().size());
                    packet.nodes().forEach(node -> {
                        buffer.m_130064_(node.position());
                        buffer.m_130130_(node.width());
                        buffer.m_130130_(node.height());
                        buffer.writeDouble(node.floor());
                    });
                })
                .decoder(buffer -> {
                    ResourceLocation dimension = buffer.m_130281_();
                    int size = buffer.m_130242_();
                    // syncSelectedRoutes never builds more than 1024 cells, so a negative or
                    // larger count fails the decode before any allocation.
                    if (size < 0 || size > 1024) {
                        throw new IllegalArgumentException("Too many route nodes");
                    }
                    ArrayList<RouteCell> nodes = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        // Each cell passes through RouteCell's compact constructor, so a single
                        // out-of-range width, height or floor fails the whole packet.
                        nodes.add(new RouteCell(buffer.m_130135_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readDouble()));
                    }
                    return new RouteSync(dimension, List.copyOf(nodes));
                })
                .consumerMainThread((packet, context) -> DistExecutor.safeRunWhenOn(Dist.CLIENT, () ->
                        (DistExecutor.SafeRunnable & Serializable) new RouteDelivery(packet)::run))
                .add();
    }

    public static void send(MovementRequest request) {
        CHANNEL.sendToServer(request);
    }

    public record AltitudeRequest(ResourceLocation dimension, long selectionRevision, int height, boolean fixed) {

        /**
         * Convenience form that leaves fixed as false.
         */
        public AltitudeRequest(ResourceLocation dimension, long selectionRevision, int height) {
            this(dimension, selectionRevision, height, false);
        }
    }

    public record AltitudeSync(int entityId, UUID uuid, int height, boolean fixed, double level) {
    }

    public record RouteCell(BlockPos position, int width, int height, double floor) {

        /**
         * Uses position.m_123342_() as the floor, so the difference checked below is zero and
         * always passes.
         */
        public RouteCell(BlockPos position, int width, int height) {
            this(position, width, height, position.m_123342_());
        }

        /**
         * Width and height must each be in 1..256, and floor must be finite and within 1.0 of
         * position.m_123342_(). For example, a value of 64 allows floors from 63.0 to 65.0.
         */
        public RouteCell {
            if (width < 1 || width > 256
                    || height < 1 || height > 256
                    || !Double.isFinite(floor) || Math.abs(floor - position.m_123342_()) > 1.0D) {
                throw new IllegalArgumentException("Invalid path clearance");
            }
        }
    }

    public record RouteSync(ResourceLocation dimension, List<RouteCell> nodes) {
    }

    private record RouteDelivery(RouteSync message) {

        private void run() {
            PathRouteOverlay.update(message.dimension(), message.nodes());
        }
    }

    public static void sendAltitude(AltitudeRequest request) {
        CHANNEL.sendToServer(request);
    }

    public static void syncAltitude(Mob mob, ServerPlayer player) {
        // Snapshot of the mob's current FlightAltitude height, fixed flag and level, together with
        // both entity identifiers.
        var packet = new AltitudeSync(mob.m_19879_(), mob.m_20148_(), FlightAltitude.get(mob), FlightAltitude.fixed(mob), FlightAltitude.level(mob));
        if (player == null) CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> mob), packet);
        else if (!(player instanceof FakePlayer)) CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    private record AltitudeDelivery(AltitudeSync message) {
        private void run() {
            var level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
            // The client re-checks the height range and that level is finite before
            // FlightAltitude.applySync is called.
            if (level != null && level.m_6815_(message.entityId()) instanceof Mob mob
                    && mob.m_20148_().equals(message.uuid()) && message.height() >= -1
                    && message.height() <= 128 && Double.isFinite(message.level())) {
                FlightAltitude.applySync(mob, message.height(), message.fixed(), message.level());
            }
        }
    }

    /**
     * Only queues the request. Execution waits for a later tick pass, which also sends the
     * response.
     */
    private static void receive(MovementRequest request, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player == null) {
            return;
        }
        ArrayDeque<MovementRequest> queue = REQUESTS.computeIfAbsent(player.m_20148_(), ignored -> new ArrayDeque<>());
        // Requests beyond the queue limit are answered as rate limited instead of queued
        if (queue.size() >= 64) {
            // A request over the limit is dropped, but the RATE_LIMITED reply still carries its
            // requestId, with an empty list.
            sendResponse(player, new MovementResponse(request.requestId(), MovementResponse.Result.RATE_LIMITED, List.of()));
        } else {
            queue.addLast(request);
        }
    }

    public static void tick(MinecraftServer server) {
        // Routes are rebuilt when the server's counter is a multiple of 5, before any queued
        // request runs in this pass.
        if (server.m_129921_() % 5 == 0) syncSelectedRoutes(server);
        // At most one queued request is executed per player each tick
        for (var iterator = REQUESTS.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<UUID, ArrayDeque<MovementRequest>> entry = iterator.next();
            // A player missing from the player list loses the whole queue, and those requests get
            // no response.
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || entry.getValue().isEmpty()) {
                iterator.remove();
                continue;
            }
            MovementRequest request = entry.getValue().removeFirst();
            MovementResponse response;
            try {
                response = MovementService.execute(player, request, true);
            } catch (IllegalArgumentException | IllegalStateException exception) {
                response = new MovementResponse(request.requestId(), MovementResponse.Result.REJECTED, List.of());
                HyrmMod.LOGGER.debug("Rejected movement request for {}: {}", player.m_20148_(), exception.getMessage());
            }
            if (response.result() == MovementResponse.Result.STALE_SELECTION) {
                // The player's current selection snapshot is pushed before the stale response is
                // sent.
                SelectionNetwork.sendSnapshot(player, SelectionService.snapshot(player));
            }
            sendResponse(player, response);
            // Drained queues are removed, so REQUESTS only holds players with pending requests.
            if (entry.getValue().isEmpty()) iterator.remove();
        }
    }

    private static void syncSelectedRoutes(MinecraftServer server) {
        // Drops cached routes for ids that the player list no longer resolves.
        LAST_ROUTES.keySet().removeIf(id -> server.m_6846_().m_11259_(id) == null);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player instanceof FakePlayer) continue;
            LinkedHashSet<RouteCell> nodes = new LinkedHashSet<>();
            // Cells are collected only while group pathing is enabled and debug paths are on for
            // this player. Otherwise an empty RouteSync is compared and sent once, then not again
            // until the set changes.
            boolean active = GroupPathingManager.isEnabled()
                    && GroupPathingManager.get(player.m_284548_()).isDebugPathsEnabled(player);
            if (active) for (Mob unit : player.m_284548_().m_6443_(Mob.class,
                    player.m_20191_().m_82400_(128.0D), u -> u.getPersistentData().m_128441_("hyw_recruitment_manager:unit"))) {
                Mob mob = MountService.drivingMob(unit);
                // Width and height come from the driving mob's size plus one, passed through
                // Mth.m_14143_ and clamped to 1..256, so the RouteCell constructor accepts them.
                int width = Math.min(256, Math.max(1, Mth.m_14143_(mob.m_20205_() + 1.0F)));
                int height = Math.min(256, Math.max(1, Mth.m_14143_(mob.m_20206_() + 1.0F)));
                for (BlockPos node : NavigationController.routeNodes(mob,
                        1024 - nodes.size())) {
                    // The LinkedHashSet drops cells equal in position, width, height and floor
                    // while keeping insertion order.
                    nodes.add(new RouteCell(node, width, height, ManagedGroundNodeEvaluator.routeFloor(mob, node)));
                }
                // Once the cap is reached, the remaining units are not scanned.
                if (nodes.size() >= 1024) break;
            }
            // The dimension id is part of RouteSync equality, so switching dimension with the same
            // cells still triggers a send.
            RouteSync sync = new RouteSync(player.m_9236_().m_46472_().m_135782_(), List.copyOf(nodes));
            // Only send when the route set changed since the last sync
            if (!sync.equals(LAST_ROUTES.put(player.m_20148_(), sync))) {
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), sync);
            }
        }
    }

    public static void sendResponse(ServerPlayer player, MovementResponse response) {
        // FakePlayer instances get no packet.
        if (!(player instanceof FakePlayer)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), response);
        }
    }

    public static void forget(ServerPlayer player) {
        REQUESTS.remove(player.m_20148_());
        LAST_ROUTES.remove(player.m_20148_());
    }

    public static void stop() {
        REQUESTS.clear();
        LAST_ROUTES.clear();
    }

    private static void deliver(MovementResponse response, Supplier<NetworkEvent.Context> context) {
        // The response only reaches ClientMovement on the client dist.
        DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> (DistExecutor.SafeRunnable & Serializable) new Delivery(response)::run);
    }

    private record Delivery(MovementResponse response) {

        private void run() {
            ClientMovement.accept(response);
        }
    }
}
