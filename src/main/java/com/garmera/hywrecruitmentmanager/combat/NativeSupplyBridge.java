/*
 * Bills owned unit mobs for supply. On each check, tick charges a unit up to a 20-tick share of a
 * daily rate from the nearest friendly supply source in range, and applies penalty effects, and
 * later slow damage, when no source can pay. manage and forget add and drop units in a weak
 * mob-to-State map and in a UUID index of weak references. The paying source's id is kept both in
 * the unit's State and in that source's supplied-entity set, and detach clears both together.
 * dailyConsumption and keepsNativeSupplyEntry answer queries from the same state.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import ydmsama.hundred_years_war.main.config.HywGlobalModifierConfig;
import ydmsama.hundred_years_war.main.config.ServerModConfig;
import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.network.ServerPacketHandler;
import ydmsama.hundred_years_war.main.supply.SupplyManager;
import ydmsama.hundred_years_war.main.supply.SupplyManager.SupplySource;
import ydmsama.hundred_years_war.main.supply.SupplyManager.SupplySourceType;
import ydmsama.hundred_years_war.main.supply.SupplyPointBlockEntity;
import ydmsama.hundred_years_war.main.utils.RelationSystem;
import ydmsama.hundred_years_war.main.utils.RelationSystem.RelationType;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public final class NativeSupplyBridge {
    /**
     * Read by exempt; a mob lacking this key counts as requiring supply.
     */
    public static final String REQUIRES_SUPPLY_KEY = "hyw_recruitment_manager:requires_supply";

    /**
     * Weak keys let an unreferenced mob drop out without a forget call.
     */
    private static final Map<Mob, State> UNITS = new WeakHashMap<>();
    private static final Map<UUID, WeakReference<Mob>> INDEX = new HashMap<>();
    /**
     * Wall-clock millis of the last damage hint sent to each owner.
     */
    private static final Map<UUID, Long> LAST_HINT = new HashMap<>();

    private NativeSupplyBridge() {
    }

    public static boolean optedOut(Mob entity) {
        return NativeTemplateSettings.managed(entity)
                && !NativeTemplateSettings.behavior(entity).supplyDependent();
    }

    /**
     * A unit is exempt when opted out, when the flag is explicitly false, or when its owner is
     * online and m_7500_ is true; the owner is sought in this level first, then server-wide.
     * Otherwise, no ServerLevel or no identity means the unit is not exempt.
     */
    public static boolean exempt(Mob entity) {
        if (optedOut(entity)) {
            return true;
        }
        CompoundTag data = entity.getPersistentData();
        boolean required = data.m_128441_(REQUIRES_SUPPLY_KEY)
                ? data.m_128471_(REQUIRES_SUPPLY_KEY)
                : true;
        if (!required) {
            return true;
        }
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        Optional<UnitIdentity> identity = UnitService.readIdentity(entity);
        if (identity.isEmpty()) {
            return false;
        }
        Player online = level.m_46003_(identity.get().ownerId());
        if (online == null) {
            online = level.m_7654_().m_6846_().m_11259_(identity.get().ownerId());
        }
        return online != null && online.m_7500_();
    }

    /**
     * Also sets the BaseCombatSupport unit's own field, so both readers agree.
     */
    public static void setRequirement(Mob entity, boolean required) {
        CompoundTag data = entity.getPersistentData();
        data.m_128379_(REQUIRES_SUPPLY_KEY, required);
        if (entity instanceof BaseCombatSupport supportUnit) {
            supportUnit.setRequiresSupply(required);
        }
    }

    /**
     * An explicit parent flag wins, else a BaseCombatSupport parent's setting. With neither, the
     * child is untouched and defaults to requiring supply.
     */
    public static void inheritRequirement(Mob parent, Mob child) {
        if (parent.getPersistentData().m_128441_(REQUIRES_SUPPLY_KEY)) {
            setRequirement(child, parent.getPersistentData().m_128471_(REQUIRES_SUPPLY_KEY));
        } else if (parent instanceof BaseCombatSupport supportUnit) {
            setRequirement(child, supportUnit.requiresSupply());
        }
    }

    public static void manage(Mob entity) {
        if (entity instanceof BaseCombatSupport || !entity.m_6084_()
                || !(entity.m_9236_() instanceof ServerLevel)
                ) {
            return;
        }
        // Exempt units leave both maps and their source; effects are cleared even if the unit was
        // never tracked.
        if (exempt(entity)) {
            State previous = UNITS.remove(entity);
            INDEX.remove(entity.m_20148_());
            if (previous != null) {
                detach(entity, previous);
                clearEffects(entity, previous);
            }
            SupplyEffects.clear(entity);
            return;
        }

        Optional<UnitIdentity> identity = UnitService.readIdentity(entity);
        // Units without an identity, and SIEGE units, are never billed.
        if (identity.isEmpty() || identity.get().category() == UnitCategory.SIEGE) {
            return;
        }
        // computeIfAbsent keeps an existing State, so managing a unit again does not reset
        // lastTick or its source.
        UNITS.computeIfAbsent(entity, ignored -> new State(entity.m_9236_().m_46467_()));
        INDEX.put(entity.m_20148_(), new WeakReference<>(entity));
    }

    public static void forget(Mob entity) {
        State state = UNITS.remove(entity);
        INDEX.remove(entity.m_20148_());
        if (state != null) {
            detach(entity, state);
        }
    }

    /**
     * Iterates over a copy because forget removes from UNITS. Hint throttling is cleared only once
     * no unit of any server remains.
     */
    public static void stop(MinecraftServer server) {
        for (Mob entity : List.copyOf(UNITS.keySet())) {
            if (entity.m_9236_() instanceof ServerLevel level && level.m_7654_() == server) {
                forget(entity);
            }
        }
        if (UNITS.isEmpty()) {
            LAST_HINT.clear();
        }
    }

    public static void tick(ServerLevel level) {
        boolean supplyActive = HyrmConfig.GENERIC_SUPPLY.get() && ServerModConfig.INSTANCE.isEnableSupplySystem();
        long now = level.m_46467_();
        Map<UUID, SupplySource> sources = SupplyManager.getSupplySources();
        Iterator<Map.Entry<Mob, State>> iterator = UNITS.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Mob, State> entry = iterator.next();
            Mob entity = entry.getKey();
            State state = entry.getValue();

            if (entity.m_9236_() != level) {
                continue;
            }
            // A failing unit, including one whose UUID now resolves to another entity, is released
            // and removed through the iterator to avoid concurrent modification.
            if (!entity.m_6084_() || entity.m_213877_() || level.m_8791_(entity.m_20148_()) != entity) {
                detach(entity, state);
                INDEX.remove(entity.m_20148_());
                iterator.remove();
                continue;
            }
            // lastTick still advances, so billing resumes from this pass rather than from an older
            // tick.
            if (!supplyActive || exempt(entity)) {
                detach(entity, state);
                clearEffects(entity, state);
                state.lastTick = now;
                continue;
            }
            // Each unit is checked once every 20 ticks, staggered by its id.
            if (Math.floorMod(entity.m_20148_().hashCode(), 20) != Math.floorMod(now, 20)) {
                // On the 19 ticks between checks, the unit is only re-listed under its attached
                // source.
                if (state.source != null) {
                    SupplySource source = sources.get(state.source);
                    if (source != null) {
                        source.getSuppliedEntities().add(entity.m_20148_());
                    }
                }
                continue;
            }

            // Example: a setting of 24 with a multiplier of 1.5 gives 36. A negative multiplier is
            // floored to 0, and a daily rate of 0 counts as supplied below.
            double daily = HyrmConfig.GENERIC_DAILY_SUPPLY.get()
                    * Math.max(0.0D, HywGlobalModifierConfig.INSTANCE.getGlobalSupplyConsumptionMultiplier());
            // Elapsed ticks are clamped to 0..20. Daily 36 over 20 ticks charges 36*20/24000 =
            // 0.03; a longer gap still bills only 20 ticks, and a backwards clock bills nothing.
            double consumption = daily * Math.max(0L, Math.min(20L, now - state.lastTick)) / 24000.0D;
            state.lastTick = now;
            state.daily = daily;

            // Without a relation owner no source is friendly, so the unit goes unsupplied unless
            // daily is 0.
            UUID ownerId = ServerRelationHelper.getRelationUUID(entity);
            SupplySource best = null;
            double bestDistance = Double.MAX_VALUE;
            for (SupplySource source : sources.values()) {
                if (source.getSupplyValue() <= 0.0D || !friendly(source, ownerId, entity)) {
                    continue;
                }

                final BlockPos position;
                final double range;
                // A player source covers 100 around that player, but only if the player is in this
                // level.
                if (source.getType() == SupplySourceType.PLAYER) {
                    Player player = level.m_46003_(source.getId());
                    if (player == null) {
                        continue;
                    }
                    position = player.m_20183_();
                    range = 100.0D;
                } else {
                    position = source.getBlockPos();
                    // A block source needs a position, a matching dimension when one is recorded,
                    // a position passing m_46805_, and a SupplyPointBlockEntity there that gives
                    // the range.
                    if (position == null
                            || source.getDimension() != null
                            && !source.getDimension().equals(level.m_46472_())
                            || !level.m_46805_(position)
                            || !(level.m_7702_(position) instanceof SupplyPointBlockEntity blockEntity)) {
                        continue;
                    }
                    range = blockEntity.getSupplyRange();
                }
                double distance = entity.m_20183_().m_123331_(position);
                // Distances are compared squared, so range 100 admits up to 10000. Because of >=,
                // the first-found source wins a tie.
                if (distance > range * range || distance >= bestDistance) {
                    continue;
                }

                best = source;
                bestDistance = distance;
            }

            detach(entity, state);
            // A daily rate of 0 counts as supplied without calling consumeSupply, and the unit
            // still attaches to the nearest friendly source, if any.
            if (daily == 0.0D || best != null && best.consumeSupply(consumption)) {
                state.source = best == null ? null : best.getId();
                clearEffects(entity, state);
            } else {
                // With no friendly source in range, best is null and only the penalties apply.
                if (best != null && best.getSupplyValue() > 0.0D) {
                    // The remainder could not cover this consumption; drain it.
                    best.setSupplyValue(0.0D);
                }
                noSupply(entity, state);
            }

            if (state.source != null) {
                SupplySource attached = sources.get(state.source);
                if (attached != null) {
                    attached.getSuppliedEntities().add(entity.m_20148_());
                }
            }
        }
    }

    /**
     * Sums the last computed daily rate of units attached to this source that pass m_6084_; a unit
     * that was never checked adds 0.
     */
    public static double dailyConsumption(UUID sourceId) {
        return UNITS.entrySet().stream()
                .filter(entry -> entry.getKey().m_6084_() && sourceId.equals(entry.getValue().source))
                .mapToDouble(entry -> entry.getValue().daily)
                .sum();
    }

    /**
     * Prunes a stale index entry on lookup. Otherwise true only with generic supply on and the
     * unit tracked, attached to a source, and still its level's entity for that UUID.
     */
    public static boolean keepsNativeSupplyEntry(UUID entityId) {
        WeakReference<Mob> reference = INDEX.get(entityId);
        Mob entity = reference == null ? null : reference.get();
        if (entity == null) {
            INDEX.remove(entityId);
            return false;
        }
        State state = UNITS.get(entity);
        return HyrmConfig.GENERIC_SUPPLY.get()
                && state != null
                && state.source != null
                && entity.m_6084_()
                && !entity.m_213877_()
                && entity.m_9236_() instanceof ServerLevel level
                && level.m_8791_(entityId) == entity;
    }

    private static boolean friendly(SupplySource source, UUID ownerId, Mob entity) {
        if (ownerId == null) {
            return false;
        }
        UUID sourceOwner = source.getOwnerId();
        if (sourceOwner == null && source.getType() == SupplySourceType.PLAYER) {
            sourceOwner = source.getId();
        }
        // A non-player source without an owner serves any owned unit. After that come scoreboard
        // alliance with the source owner, if online here, and then relations, where HOSTILE either
        // way beats FRIENDLY or CONTROL.
        if (sourceOwner == null || sourceOwner.equals(ownerId)) {
            return true;
        }

        Player sourcePlayer = entity.m_9236_().m_46003_(sourceOwner);
        if (sourcePlayer != null && OwnerRelations.scoreboardAllied(sourcePlayer, entity)) {
            return true;
        }

        RelationType forward = RelationSystem.getRelation(sourceOwner, ownerId);
        RelationType reverse = RelationSystem.getRelation(ownerId, sourceOwner);
        if (forward == RelationType.HOSTILE || reverse == RelationType.HOSTILE) {
            return false;
        }
        return forward == RelationType.FRIENDLY || forward == RelationType.CONTROL
                || reverse == RelationType.FRIENDLY || reverse == RelationType.CONTROL;
    }

    private static void detach(Mob entity, State state) {
        // A fresh SupplyManager lookup means a source removed in the meantime is skipped, while
        // the state still resets.
        SupplySource source = state.source == null ? null : SupplyManager.getSupplySource(state.source);
        if (source != null) {
            source.getSuppliedEntities().remove(entity.m_20148_());
        }
        state.source = null;
    }

    /**
     * Resetting both timestamps restarts the 60 s grace period and the 10 s damage spacing on the
     * next supply loss.
     */
    private static void clearEffects(Mob entity, State state) {
        SupplyEffects.clear(entity);
        state.noSupplySince = 0L;
        state.lastDamage = 0L;
    }

    /**
     * Penalties apply on each failed check. 1 damage follows only after more than 60 s of wall
     * time unsupplied, at most every 10 s, and only while m_21223_ exceeds 2.0.
     */
    private static void noSupply(Mob entity, State state) {
        long nowMs = System.currentTimeMillis();
        if (state.noSupplySince == 0L) {
            state.noSupplySince = nowMs;
        }
        // The 60-tick effect is longer than the 20-tick gap between checks, so each re-add comes
        // before it would run out.
        SupplyEffects.add(entity, new MobEffectInstance(MobEffects.f_19612_, 60, 0, false, false));
        SupplyEffects.add(entity, new MobEffectInstance(MobEffects.f_19597_, 24000, 0, false, false));
        SupplyEffects.add(entity, new MobEffectInstance(MobEffects.f_19613_, 24000, 2, false, false));

        if (nowMs - state.noSupplySince <= 60_000L || nowMs - state.lastDamage <= 10_000L || !(entity.m_21223_() > 2.0F)) {
            return;
        }

        boolean damaged = entity.m_6469_(entity.m_269291_().m_269064_(), 1.0F);
        // Set even when the damage was rejected, so a blocked hit still waits 10 s before the next
        // try.
        state.lastDamage = nowMs;
        UUID ownerId = ServerRelationHelper.getRelationUUID(entity);
        if (!damaged || ownerId == null || !(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // At most one hint per owner per 5 s, sent only when the owner is online in this level and
        // m_20280_ to the unit is at most 100 * 100.
        if (nowMs - LAST_HINT.getOrDefault(ownerId, 0L) < 5_000L) {
            return;
        }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
        if (owner == null || owner.m_9236_() != level || owner.m_20280_(entity) > 100.0D * 100.0D) {
            return;
        }
        ServerPacketHandler.sendNoSupplyDamageHint(owner);
        LAST_HINT.put(ownerId, nowMs);
    }

    /**
     * noSupplySince and lastDamage are wall-clock millis, with 0 meaning unset; lastTick is the
     * last billed game tick; daily is the last computed rate.
     */
    private static final class State {
        UUID source;
        long lastTick;
        long noSupplySince;
        long lastDamage;
        double daily;

        State(long tick) {
            this.lastTick = tick;
        }
    }
}
