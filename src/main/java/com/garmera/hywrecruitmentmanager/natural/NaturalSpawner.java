/*
 * Spawns groups of template-built mobs near players on a fixed tick cadence, driven by stored
 * natural spawn rules. Each qualifying level tick filters the rules by enabled state, dimension,
 * cooldown and remaining population room, picks one by weight, rolls its chance, then tries random
 * spots around a random player. Candidate spots go through valid before and after each mob is
 * placed, and spawnGroup creates the whole group or removes everything it made. Per-level cooldown
 * times and a one-time warning flag live in weak maps keyed by level.
 */
package com.garmera.hywrecruitmentmanager.natural;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.editor.runtime.TemplateSpawner;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class NaturalSpawner {
    /**
     * Per-level map from rule id to the game time that rule was last picked; it is set on
     * selection, before the chance roll.
     */
    private static final Map<ServerLevel, Map<String, Long>> LAST = new WeakHashMap<>();
    /**
     * Levels that have already logged a rule failure, so a broken rule set logs once per level
     * rather than every second.
     */
    private static final java.util.Set<ServerLevel> WARNED =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private NaturalSpawner() {}

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs only at the end phase of a server level tick, once every 20 ticks of level time,
        // and only while the checked game rule is on.
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)
                || level.m_46467_() % 20L != 0L
                || !level.m_46469_().m_46207_(GameRules.f_46134_)) return;
        // Only living, non-spectator players can anchor a spawn.
        List<ServerPlayer> players = level.m_6907_().stream()
                .filter(player -> player.m_6084_() && !player.m_5833_())
                .toList();
        if (players.isEmpty()) return;
        try {
            Map<String, Long> last = LAST.computeIfAbsent(level, ignored -> new HashMap<>());
            long now = level.m_46467_();
            NaturalPopulation population = NaturalPopulation.get(level.m_7654_());
            // A rule qualifies only if its cooldown, converted from seconds to ticks, has passed
            // and the current population plus the sum of its member minimums fits under maxAlive,
            // so at least the smallest group can spawn. A rule never picked counts as last run at
            // -1728000, so at game time 0 it qualifies when its interval is at most 86400 seconds.
            List<NaturalSpawnRule> rules = NaturalSpawnStore.get(level.m_7654_()).rules().stream()
                    .filter(rule -> rule.enabled()
                            && (!rule.affectedByPeaceful() || level.m_46791_() != Difficulty.PEACEFUL)
                            && rule.dimension().equals(level.m_46472_().m_135782_().toString())
                            && now - last.getOrDefault(rule.id(), -1728000L) >= rule.intervalSeconds() * 20L
                            && population.count(rule.id())
                                    + rule.members().stream().mapToInt(NaturalSpawnRule.Member::minimum).sum()
                                    <= rule.maxAlive())
                    .toList();
            if (rules.isEmpty()) return;
            int totalWeight = rules.stream().mapToInt(NaturalSpawnRule::weight).sum();
            // Weighted pick: with weights 3 and 5 the total is 8; a roll of 4 becomes 1 after the
            // first rule and -4 after the second, so the second rule is chosen.
            int selectedWeight = level.f_46441_.m_188503_(totalWeight);
            NaturalSpawnRule selected = rules.get(0);
            for (NaturalSpawnRule rule : rules) {
                selectedWeight -= rule.weight();
                if (selectedWeight < 0) {
                    selected = rule;
                    break;
                }
            }
            // The cooldown starts even when the chance roll below fails, so a rule with chance
            // 0.25 uses its interval about three times out of four without spawning.
            last.put(selected.id(), now);
            if (level.f_46441_.m_188500_() >= selected.chance()) return;
            ServerPlayer anchor = players.get(level.f_46441_.m_188503_(players.size()));
            // Up to 12 random spots are tried, each at a random angle and at a distance between
            // the rule's minimum and maximum player distance.
            for (int attempt = 0; attempt < 12; attempt++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
                double distance = selected.minPlayerDistance()
                        + level.f_46441_.m_188500_()
                                * (selected.maxPlayerDistance() - selected.minPlayerDistance());
                int x = Mth.m_14107_(anchor.m_20185_() + Math.cos(angle) * distance);
                int z = Mth.m_14107_(anchor.m_20189_() + Math.sin(angle) * distance);
                // Spots in unloaded chunks are skipped instead of loading them.
                if (!level.m_7726_().m_5563_(x >> 4, z >> 4)) continue;
                int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Scans downward from the lower of the rule's maxY and the surface height,
                // covering at most 33 heights and never the level's lowest layer or anything below
                // the rule's minY.
                int top = Math.min(selected.maxY(), surface);
                int bottom = Math.max(level.m_141937_() + 1, selected.minY());
                for (int y = top; y >= Math.max(bottom, top - 32); y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockPos support = pos.m_7495_();
                    // A height is tried only when the block below passes the state check or the
                    // position holds fluid.
                    if (!level.m_8055_(support).m_60838_(level, support)
                            && !level.m_6425_(pos).m_76170_()) continue;
                    // The first spot where a full group spawns ends the tick; a failed group
                    // leaves nothing behind and the search goes on.
                    if (valid(level, selected, Vec3.m_82539_(pos))
                            && spawnGroup(level, selected, Vec3.m_82539_(pos))) return;
                }
            }
        } catch (RuntimeException invalid) {
            // Errors from bad rule data are caught so the tick goes on, and are logged only the
            // first time for each level.
            if (WARNED.add(level)) {
                HyrmMod.LOGGER.error("Natural spawn rules could not be applied; existing rules are preserved", invalid);
            }
        }
    }

    /**
     * Checks one feet position against a rule: peaceful setting, loaded chunk, world border and
     * build height, then hands height, a light value, a time value, biome id and nearest-player
     * distance to the rule's own accepts test.
     */
    public static boolean valid(ServerLevel level, NaturalSpawnRule rule, Vec3 feet) {
        if (rule.affectedByPeaceful() && level.m_46791_() == Difficulty.PEACEFUL) return false;
        BlockPos pos = BlockPos.m_274446_(feet);
        if (!level.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)
                || !level.m_6857_().m_61937_(pos) || level.m_151570_(pos)) return false;
        // With no eligible players the distance is positive infinity, and the rule decides what
        // that means.
        double nearest = level.m_6907_().stream()
                .filter(player -> player.m_6084_() && !player.m_5833_())
                .mapToDouble(player -> player.m_20182_().m_82554_(feet))
                .min()
                .orElse(Double.POSITIVE_INFINITY);
        // Biomes without a registry key are reported as an empty id.
        String biome = level.m_204166_(pos).m_203543_()
                .map(key -> key.m_135782_().toString())
                .orElse("");
        return rule.accepts(
                pos.m_123342_(), level.m_46803_(pos), level.m_46468_(), biome, nearest);
    }

    /**
     * Spawns one group for the rule at the anchor and returns true only if every member was placed
     * and checked; on any false return or exception the finally block discards every mob collected
     * so far.
     */
    public static boolean spawnGroup(ServerLevel level, NaturalSpawnRule rule, Vec3 anchor) {
        if (!valid(level, rule, anchor)) return false;
        NaturalPopulation population = NaturalPopulation.get(level.m_7654_());
        // Capacity is the room left under maxAlive; reservedMinimum keeps space for the minimums
        // of members not yet rolled.
        int capacity = rule.maxAlive() - population.count(rule.id());
        int reservedMinimum = rule.members().stream()
                .mapToInt(NaturalSpawnRule.Member::minimum)
                .sum();
        if (capacity < reservedMinimum) return false;
        Set<Mob> spawned = new LinkedHashSet<>();
        List<Mob> members = new ArrayList<>();
        List<Mob> leaders = new ArrayList<>();
        boolean committed = false;
        UUID owner = NaturalArmy.owner(rule);
        try {
            for (NaturalSpawnRule.Member member : rule.members()) {
                reservedMinimum -= member.minimum();
                // Example: maxAlive 10 with 2 alive gives capacity 8; members A (min 2, max 5) and
                // B (min 1, max 4) reserve 3. A reserves 1 more, so its bound is min(5, 7) = 5;
                // rolling 5 leaves capacity 3, so B rolls between 1 and min(4, 3) = 3.
                int upperBound = Math.min(member.maximum(), capacity - reservedMinimum);
                int count = member.minimum() + level.f_46441_.m_188503_(upperBound - member.minimum() + 1);
                capacity -= count;
                for (int index = 0; index < count; index++) {
                    Mob[] primary = new Mob[1];
                    // The spawn runs inside the owner's scope; the created callback captures the
                    // primary mob and every extra mob the template makes goes into spawned for
                    // cleanup.
                    boolean placed = NaturalArmy.spawnScope(owner, () -> TemplateSpawner.spawn(level, anchor, owner,
                            member.template(), false, false, created -> primary[0] = created, spawned::addAll));
                    if (!placed) return false;
                    Mob mob = primary[0];
                    members.add(mob);
                    // Mobs in the same riding group are tracked too, so a failed group also
                    // removes mounts and riders.
                    mob.m_20201_().m_20199_().filter(Mob.class::isInstance)
                            .map(Mob.class::cast).forEach(spawned::add);
                    // The mob's real position is checked again, since it may differ from the
                    // anchor.
                    if (!valid(level, rule, mob.m_20182_())) return false;
                    NaturalArmy.configure(mob, rule, member, UUID.randomUUID());
                    // Every mob collected so far that unclaimed reports as false inherits from the
                    // newly configured mob.
                    for (Mob helper : spawned) {
                        if (!NaturalArmy.unclaimed(helper)) NaturalArmy.inherit(mob, helper, false);
                    }
                    if (member.key().equals(rule.leaderMember())) leaders.add(mob);
                }
            }
            // One random mob of the leader member becomes leader, and every other group mob stores
            // its UUID in persistent data; without leader mobs no tag is written.
            if (!leaders.isEmpty()) {
                Mob leader = leaders.get(level.f_46441_.m_188503_(leaders.size()));
                for (Mob mob : members) {
                    if (mob != leader) mob.getPersistentData().m_128362_("hyw_recruitment_manager:natural_army_leader", leader.m_20148_());
                }
            }
            committed = true;
            return true;
        } finally {
            // Rollback: each spawned mob is marked claimed, removed from the unit roster and
            // discarded.
            if (!committed) {
                for (Mob mob : spawned) {
                    NaturalArmy.claimed(mob);
                    UnitRoster.get(level.m_7654_()).remove(mob.m_20148_());
                    mob.m_146870_();
                }
            }
        }
    }

    // drop per-level cooldowns and warning state when the server stops
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { LAST.clear(); WARNED.clear(); }
}
