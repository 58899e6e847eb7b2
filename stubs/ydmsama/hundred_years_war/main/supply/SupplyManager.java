// Stand-in for the Hundred Years War mod's SupplyManager (not the real class): the supply sources (players and supply points) units draw on.
package ydmsama.hundred_years_war.main.supply;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;

public final class SupplyManager {
    public enum SupplySourceType {
        PLAYER,
        SUPPLY_POINT
    }

    public static class SupplySource {
        private final UUID id;
        private final SupplySourceType type;
        private final UUID ownerId;
        private final BlockPos blockPos;
        private final ResourceKey<Level> dimension;
        private double supplyValue;
        private final Set<UUID> suppliedEntities = new HashSet<>();

        /** A player source has the player's id and no position; a supply point has both. */
        public SupplySource(UUID id, SupplySourceType type, UUID ownerId, BlockPos blockPos,
                ResourceKey<Level> dimension, double supplyValue) {
            this.id = id;
            this.type = type;
            this.ownerId = ownerId;
            this.blockPos = blockPos;
            this.dimension = dimension;
            this.supplyValue = supplyValue;
        }

        public UUID getId() {
            return id;
        }

        public SupplySourceType getType() {
            return type;
        }

        public UUID getOwnerId() {
            return ownerId;
        }

        public BlockPos getBlockPos() {
            return blockPos;
        }

        public ResourceKey<Level> getDimension() {
            return dimension;
        }

        public double getSupplyValue() {
            return supplyValue;
        }

        public void setSupplyValue(double supplyValue) {
            this.supplyValue = supplyValue;
        }

        /** Takes the amount if the source holds that much. */
        public boolean consumeSupply(double amount) {
            if (amount > supplyValue) {
                return false;
            }
            supplyValue -= amount;
            return true;
        }

        public Set<UUID> getSuppliedEntities() {
            return suppliedEntities;
        }
    }

    private static final Map<UUID, SupplySource> SOURCES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> noSupplyStartTime = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> lastDamageTime = new ConcurrentHashMap<>();

    private SupplyManager() {
    }

    public static Map<UUID, SupplySource> getSupplySources() {
        return SOURCES;
    }

    public static SupplySource getSupplySource(UUID id) {
        return id == null ? null : SOURCES.get(id);
    }

    public static void addSupplySource(SupplySource source) {
        SOURCES.put(source.getId(), source);
    }

    public static void removeSupplySource(UUID id) {
        SOURCES.remove(id);
    }

    public static void clear() {
        SOURCES.clear();
        noSupplyStartTime.clear();
        lastDamageTime.clear();
    }

    /** Supply each source's units use per day (one unit each). */
    public static double getDailyConsumption(UUID supplySource) {
        SupplySource source = SOURCES.get(supplySource);
        return source == null ? 0.0D : source.getSuppliedEntities().size();
    }

    /** Drops units that left the level from their sources. */
    public static void tick(ServerLevel level) {
        for (SupplySource source : new LinkedHashMap<>(SOURCES).values()) {
            source.getSuppliedEntities().removeIf(id -> level.m_8791_(id) == null);
        }
    }

    private static boolean isSupplyExempt(BaseCombatSupport support) {
        return !support.requiresSupply();
    }

    /** Weakens a unit that has gone without supply. */
    public static void applyNoSupplyEffects(BaseCombatSupport support) {
        if (isSupplyExempt(support)) {
            return;
        }
        LivingEntity entity = support.asLivingEntity();
        noSupplyStartTime.putIfAbsent(entity.m_20148_(), entity.m_9236_().m_46467_());
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 220, 0));
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 220, 0));
    }

    public static void clearNoSupplyState(BaseCombatSupport support) {
        LivingEntity entity = support.asLivingEntity();
        entity.m_21195_(MobEffects.f_19597_);
        entity.m_21195_(MobEffects.f_19613_);
        noSupplyStartTime.remove(entity.m_20148_());
        lastDamageTime.remove(entity.m_20148_());
    }
}
