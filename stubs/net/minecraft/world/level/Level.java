// Stand-in for Minecraft's Level (not the real class): holds blocks (air by default), entities, time and level settings in memory.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));

    private static final int DAY_LENGTH = 24000;
    private static final ResourceKey<Biome> PLAINS = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("plains"));

    public final RandomSource f_46441_;
    public final boolean f_46443_;

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Holder<DimensionType> dimensionType;
    private final Holder<Biome> biome;
    private final DamageSources damageSources;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Scoreboard scoreboard = new Scoreboard();
    private final GameRules gameRules = new GameRules();
    private final ChunkSource chunkSource = new ChunkSource();
    private final FeatureFlagSet enabledFeatures = new FeatureFlagSet();

    // Time and difficulty, advanced and set by the server or client level that owns this one.
    protected long gameTime;
    protected long dayTime;
    protected Difficulty difficulty = Difficulty.NORMAL;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this(dimension, defaultRegistryAccess(), null, clientSide, 0L);
    }

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, Holder<DimensionType> dimensionType,
            boolean clientSide, long biomeZoomSeed) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionType = dimensionType != null ? dimensionType
                : Holder.m_205709_(new DimensionType(OptionalLong.empty(), true, -64, 384));
        this.f_46443_ = clientSide;
        this.f_46441_ = RandomSource.m_216327_();
        Registry<Biome> biomes = registryAccess.<Biome>m_6632_(Registries.f_256952_)
                .filter(registry -> registry.m_203636_(PLAINS).isPresent()).orElseGet(Level::plains);
        this.biome = biomes.m_246971_(PLAINS);
        this.damageSources = new DamageSources(registryAccess);
    }

    // The built-in registries, the vanilla damage types, a plains biome and the (data-loaded) dimension types.
    protected static RegistryAccess defaultRegistryAccess() {
        return new RegistryAccess.ImmutableRegistryAccess(List.of(BuiltInRegistries.f_256975_, BuiltInRegistries.f_257033_,
                BuiltInRegistries.f_257020_, BuiltInRegistries.f_256974_, BuiltInRegistries.f_256876_, BuiltInRegistries.f_256980_,
                BuiltInRegistries.f_257034_, BuiltInRegistries.f_256754_, BuiltInRegistries.f_256770_, DamageTypes.vanilla(), plains(),
                new MappedRegistry<DimensionType>(Registries.f_256787_)));
    }

    private static MappedRegistry<Biome> plains() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.f_256952_);
        biomes.register(PLAINS, new Biome());
        return biomes;
    }

    public RandomSource m_213780_() {
        return f_46441_;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    @Override
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    public DamageSources m_269111_() {
        return damageSources;
    }

    public FeatureFlagSet m_246046_() {
        return enabledFeatures;
    }

    @Override
    public DimensionType m_6042_() {
        return dimensionType.m_203334_();
    }

    @Override
    public int m_141937_() {
        return m_6042_().minY();
    }

    @Override
    public int m_141928_() {
        return m_6042_().height();
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    // Day from dawn to dusk; a dimension with fixed time keeps its fixed time of day.
    public boolean m_46461_() {
        // The game's day check is false in any dimension with fixed time and follows sky
        // darkening, which rain and thunder also raise; here a fixed time is read as the time of
        // day, and weather plays no part.
        long time = Math.floorMod(m_6042_().f_63854_().orElse(dayTime), DAY_LENGTH);
        return m_6042_().hasSkyLight() && (time < 12500 || time >= 23500);
    }

    @Override
    public Difficulty m_46791_() {
        return difficulty;
    }

    @Override
    public DifficultyInstance m_6436_(BlockPos pos) {
        // The game passes the chunk's inhabited time and the moon's brightness, where this passes
        // zero for both.
        return new DifficultyInstance(difficulty, dayTime, 0L, 0.0F);
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public Scoreboard m_6188_() {
        return scoreboard;
    }

    @Override
    public WorldBorder m_6857_() {
        return worldBorder;
    }

    public ChunkSource m_7726_() {
        return chunkSource;
    }

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        return m_7726_().m_5563_(chunkX, chunkZ);
    }

    public boolean m_46749_(BlockPos pos) {
        return !m_151570_(pos) && m_46805_(pos);
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        // One plains biome serves every position here, while the game looks up the biome stored
        // for each position.
        return biome;
    }

    // Sky light only: full in the open by day, dim at night, none under cover.
    @Override
    public int m_46803_(BlockPos pos) {
        if (!m_6042_().hasSkyLight() || !m_45527_(pos)) return 0;
        return m_46461_() ? 15 : 4;
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            if (type.m_64299_().test(m_8055_(new BlockPos(x, y, z)))) return y + 1;
        }
        return m_141937_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        // Any unset position reads as plain air, even outside the build height, where the game
        // gives void air.
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void m_151523_(BlockEntity blockEntity) {
        // The block entity is stored whatever block is there and at any height, while the game
        // skips positions outside the build height and block states there that have no block
        // entity.
        blockEntity.m_142339_(this);
        blockEntities.put(blockEntity.m_58899_().m_7949_(), blockEntity);
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        BlockPos key = pos.m_7949_();
        BlockState previous = m_8055_(key);
        if (previous == state) return false;
        if (state.m_60795_()) blocks.remove(key); else blocks.put(key, state);
        if (previous.m_60734_() != state.m_60734_()) blockEntities.remove(key);
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    @Override
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        // The drop flag and breaker are ignored here and air always replaces the block, while the
        // game drops the block's loot when asked and leaves the block's fluid in place.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public boolean m_7966_(Player player, BlockPos pos) {
        return true;
    }

    // Entities: added here, found by id, UUID, box and class; removed ones are dropped as they are met.

    @Override
    public boolean m_7967_(Entity entity) {
        prune();
        if (entity.m_213877_() || entitiesByUuid.containsKey(entity.m_20148_())) return false;
        // Forge's listeners see the entity before it is added; a canceled join adds nothing.
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entitiesById.put(entity.m_19879_(), entity);
        entitiesByUuid.put(entity.m_20148_(), entity);
        entity.onAddedToWorld();
        return true;
    }

    public Entity m_6815_(int id) {
        Entity entity = entitiesById.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    public LevelEntityGetter<Entity> m_142646_() {
        return new LevelEntityGetter<>() {
            @Override
            public Entity m_142597_(int id) {
                return m_6815_(id);
            }

            @Override
            public Entity m_142694_(UUID uuid) {
                Entity entity = entitiesByUuid.get(uuid);
                return entity == null || entity.m_213877_() ? null : entity;
            }

            @Override
            public Iterable<Entity> m_142273_() {
                prune();
                return List.copyOf(entitiesById.values());
            }
        };
    }

    private void prune() {
        entitiesById.values().removeIf(Entity::m_213877_);
        entitiesByUuid.values().removeIf(Entity::m_213877_);
    }

    @Override
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : m_142646_().m_142273_()) {
            if (entity != except && entity.m_20191_().m_82381_(box) && (predicate == null || predicate.test(entity))) found.add(entity);
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : m_142646_().m_142273_()) {
            if (!type.isInstance(entity) || !entity.m_20191_().m_82381_(box)) continue;
            T typed = type.cast(entity);
            if (predicate == null || predicate.test(typed)) found.add(typed);
        }
        return found;
    }

    @Override
    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : m_142646_().m_142273_()) {
            if (entity instanceof Player player) players.add(player);
        }
        return players;
    }

    // Sounds go through Forge's event, whose listeners may change or cancel them; no audio is made.

    @Override
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, sound, source, volume, pitch);
    }

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_262808_(except, x, y, z, Holder.m_205709_(sound), source, volume, pitch, f_46441_.m_188505_());
    }

    public void m_262808_(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch, long seed) {
        MinecraftForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), sound, source, volume, pitch));
    }

    // Effects that only show on clients: nothing to do in a stand-in.

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public void m_46796_(int type, BlockPos pos, int data) {
    }

    public void m_7605_(Entity entity, byte event) {
    }

    public void m_6801_(int breakerId, BlockPos pos, int progress) {
    }

    @Override
    public void close() {
        entitiesById.clear();
        entitiesByUuid.clear();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]";
    }
}
