// Stand-in for Minecraft's ServerLevel (not the real class): a server's level with saved data, forced chunks, a tick (time, entities) between tick events and an entity tracker for its players.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private static final double PARTICLE_RANGE = 32.0D;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final DimensionDataStorage dataStorage;
    private final LongSet forcedChunks = new LongOpenHashSet();
    public boolean f_8564_;
    private final Map<ServerPlayer, Map<Integer, Sent>> tracked = new HashMap<>();
    private final Map<ServerPlayer, Map<Integer, List<Integer>>> passengersSent = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder(server, dimension).toFile());
    }

    /** Saved data lives in <world>/data for the overworld, <world>/dimensions/<namespace>/<path>/data otherwise. */
    private static Path dataFolder(MinecraftServer server, ResourceKey<Level> dimension) {
        Path root = server.m_129843_(LevelResource.f_78182_);
        // Nether and end data land under dimensions/minecraft/... in this stub, whereas Minecraft
        // keeps them in the DIM-1 and DIM1 folders.
        if (dimension == Level.f_46428_) return root.resolve("data");
        return root.resolve("dimensions").resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_())
                .resolve("data");
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    @Override
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : m_8583_()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    public Entity m_8791_(UUID id) {
        return m_142646_().m_142694_(id);
    }

    public Iterable<Entity> m_8583_() {
        return m_142646_().m_142273_();
    }

    /** Adds an entity and all its passengers, unless any of them is already in the level. */
    public boolean m_8860_(Entity entity) {
        if (entity.m_20199_().anyMatch(passenger -> m_8791_(passenger.m_20148_()) != null)) {
            return false;
        }
        entity.m_20199_().forEach(this::m_7967_);
        return true;
    }

    public void m_8834_(ServerPlayer player) {
        m_7967_(player);
    }

    public void m_143261_(ServerPlayer player, Entity.RemovalReason reason) {
        player.m_142687_(reason);
    }

    /** Marks a chunk force-loaded or not; true when that changed anything. */
    public boolean m_8602_(int chunkX, int chunkZ, boolean forced) {
        long key = (long) chunkX & 0xFFFFFFFFL | ((long) chunkZ & 0xFFFFFFFFL) << 32;
        // The key is kept only in memory here; Minecraft also saves forced chunks and adds a
        // ticket that keeps the chunk loaded.
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    /** Particles are not shown; the result is the number of players near enough to have seen them. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                    double dx, double dy, double dz, double speed) {
        int seen = 0;
        for (ServerPlayer player : m_6907_()) {
            double ox = player.m_20185_() - x;
            double oy = player.m_20186_() - y;
            double oz = player.m_20189_() - z;
            // This stub measures from the player's exact position and counts 32 blocks itself,
            // whereas Minecraft measures from the centre of the player's block, needs strictly
            // under 32 and sends each such player a particle packet.
            if (ox * ox + oy * oy + oz * oz <= PARTICLE_RANGE * PARTICLE_RANGE) seen++;
        }
        return seen;
    }

    /** One level tick: the clock, then every entity (vehicles before their passengers). */
    public void m_8793_(BooleanSupplier haveTime) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, this, haveTime));
        gameTime++;
        // The day clock always advances here; Minecraft advances it only while the daylight-cycle
        // game rule is on.
        dayTime++;
        for (Entity entity : m_8583_()) {
            if (!entity.m_20159_()) tickWithPassengers(entity);
        }
        trackEntities();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, this, haveTime));
    }

    /** The entity tracker: each player is told of entities that appeared, moved or went away (players aside). */
    private void trackEntities() {
        List<ServerPlayer> players = m_6907_();
        tracked.keySet().retainAll(players);
        passengersSent.keySet().retainAll(players);
        for (ServerPlayer player : players) {
            Map<Integer, Sent> seen = tracked.computeIfAbsent(player, ignored -> new HashMap<>());
            Set<Integer> present = new HashSet<>();
            for (Entity entity : m_8583_()) {
                // Every player hears of every other entity whatever the distance, and any change
                // sends a full teleport, unlike Minecraft's tracker, which works within a range
                // per entity type, includes players and mostly sends relative moves.
                if (entity instanceof ServerPlayer || entity.m_213877_()) continue;
                present.add(entity.m_19879_());
                Sent now = new Sent(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(),
                        entity.m_146909_(), entity.m_20096_());
                Sent before = seen.put(entity.m_19879_(), now);
                if (before == null) player.f_8906_.m_9829_(new ClientboundAddEntityPacket(entity));
                else if (!before.equals(now)) player.f_8906_.m_9829_(new ClientboundTeleportEntityPacket(entity));
            }
            List<Integer> gone = seen.keySet().stream().filter(id -> !present.contains(id)).toList();
            if (!gone.isEmpty()) {
                gone.forEach(seen::remove);
                player.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(gone));
            }
            // Passengers once every tracked entity is known, as a vehicle's passengers can come later in the list.
            Map<Integer, List<Integer>> riding = passengersSent.computeIfAbsent(player, ignored -> new HashMap<>());
            riding.keySet().retainAll(present);
            for (Entity entity : m_8583_()) {
                if (!present.contains(entity.m_19879_())) continue;
                List<Integer> now = entity.m_20197_().stream().map(Entity::m_19879_).toList();
                List<Integer> before = now.isEmpty() ? riding.remove(entity.m_19879_()) : riding.put(entity.m_19879_(), now);
                if (!now.equals(before == null ? List.of() : before)) {
                    player.f_8906_.m_9829_(new ClientboundSetPassengersPacket(entity));
                }
            }
        }
    }

    private record Sent(double x, double y, double z, float yRot, float xRot, boolean onGround) {
    }

    private void tickWithPassengers(Entity entity) {
        if (entity.m_213877_()) return;
        // Passengers get a plain tick in this stub; Minecraft gives them a ride tick instead.
        entity.m_8119_();
        for (Entity passenger : List.copyOf(entity.m_20197_())) tickWithPassengers(passenger);
    }
}
