/*
 * Marks mobs produced by natural spawn rules as unclaimed members of an army by storing a JSON
 * Policy in each mob's persistent data and caching the decoded copy in a weak map keyed by mob. A
 * policy resolves each player's alignment from its team entries, which decides both control
 * permission and the relation written for the army's owner UUID. Forge handlers keep
 * NaturalPopulation in step as mobs join and leave, and claiming strips every marker. The
 * end-of-tick handler rotates through the cached mobs, refreshing relations and steering followers
 * toward their leader within a small navigation budget. Server stop closes all handles and clears
 * the caches.
 */
package com.garmera.hywrecruitmentmanager.natural;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.data.CostOption;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.utils.AttackStrategy;
import ydmsama.hundred_years_war.main.utils.RelationSystem;
import ydmsama.hundred_years_war.main.utils.TeamRelationData;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class NaturalArmy {
    public static final String KEY = "hyw_recruitment_manager:natural_army";
    public static final String LEADER = "hyw_recruitment_manager:natural_army_leader";
    public static final String PAIR = "hyw_recruitment_manager:natural_army_pair";
    /**
     * Owner UUID of the world spawn running on this thread; only spawnScope sets it, so
     * worldSpawnInProgress can tell code running inside the spawn which army is being created.
     */
    private static final ThreadLocal<UUID> SPAWNING = new ThreadLocal<>();

    private NaturalArmy() {
    }

    /**
     * nameUUIDFromBytes gives a name-based UUID, so the same rule string always yields the same
     * owner, and relations keyed on it survive restarts.
     */
    public static UUID owner(String rule) {
        return UUID.nameUUIDFromBytes(("hyrm:natural:" + rule).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Team relations are copied into a TreeMap so the JSON, and therefore the UUID, does not
     * depend on map iteration order; changing the id, alignment, controllable flag or any team
     * entry produces a different owner.
     */
    public static UUID owner(NaturalSpawnRule rule) {
        return owner(rule.id() + ":" + rule.alignment() + ":" + rule.controllable()
                + ":" + TemplateCodec.GSON.toJson(new TreeMap<>(rule.teamRelations())));
    }

    /**
     * Throws when the mob has no unit identity, so callers must only pass mobs that carry one.
     */
    private static UUID owner(Mob mob) {
        return UnitService.readIdentity(mob).orElseThrow().ownerId();
    }

    public static boolean worldSpawnInProgress(UUID owner) {
        return owner.equals(SPAWNING.get());
    }

    /**
     * The previous owner is restored rather than cleared, so nested scopes for different owners
     * unwind correctly; when none was set the value is removed instead of left on the thread.
     */
    public static boolean spawnScope(UUID owner, BooleanSupplier operation) {
        UUID before = SPAWNING.get();
        SPAWNING.set(owner);
        try {
            return operation.getAsBoolean();
        } finally {
            if (before == null) {
                SPAWNING.remove();
            } else {
                SPAWNING.set(before);
            }
        }
    }

    /**
     * Serialized as JSON under KEY; counted is true only for the mob that is registered in
     * NaturalPopulation.
     */
    public record Policy(
            String rule, NaturalSpawnRule.Alignment alignment, boolean controllable,
            List<CostOption> costs, int xp, Map<String, NaturalSpawnRule.Alignment> teams,
            boolean counted, boolean recruitmentEnabled, boolean affectedByPeaceful,
            boolean allowFriendlyPlayerAttacks) {
        /**
         * Shorter constructors default the trailing flags to false.
         */
        public Policy(
                String rule, NaturalSpawnRule.Alignment alignment, boolean controllable,
                List<CostOption> costs, int xp, Map<String, NaturalSpawnRule.Alignment> teams,
                boolean counted, boolean recruitmentEnabled, boolean affectedByPeaceful) {
            this(rule, alignment, controllable, costs, xp, teams, counted,
                    recruitmentEnabled, affectedByPeaceful, false);
        }

        public Policy(
                String rule, NaturalSpawnRule.Alignment alignment, boolean controllable,
                List<CostOption> costs, int xp, Map<String, NaturalSpawnRule.Alignment> teams,
                boolean counted, boolean recruitmentEnabled) {
            this(rule, alignment, controllable, costs, xp, teams, counted,
                    recruitmentEnabled, false);
        }
    }

    public static boolean affectedByPeaceful(Mob mob) {
        return unclaimed(mob) && policy(mob).affectedByPeaceful();
    }

    /**
     * Only applies when a player hits an unclaimed mob in the same level, the policy opts in, and
     * that player resolves to FRIENDLY.
     */
    public static boolean allowsFriendlyPlayerAttack(Entity attacker, Entity victim) {
        if (attacker instanceof ServerPlayer player && victim instanceof Mob mob
                && player.m_9236_() == mob.m_9236_() && unclaimed(mob)) {
            Policy policy = policy(mob);
            return policy.allowFriendlyPlayerAttacks()
                    && alignment(policy, player) == NaturalSpawnRule.Alignment.FRIENDLY;
        }
        return false;
    }

    /**
     * Weak keys let unloaded mobs be collected; LOADED also serves as the list of unclaimed mobs
     * that tick walks.
     */
    private static final Map<Mob, Policy> LOADED = new WeakHashMap<>();
    /**
     * Keyed by the driving mob from MountService, not by the follower, so every close must pass
     * the driver.
     */
    private static final Map<Mob, NavigationController.Handle> FOLLOW = new WeakHashMap<>();

    /**
     * A mob counts as unclaimed exactly while KEY is present; claimed removes it.
     */
    public static boolean unclaimed(Mob mob) {
        return mob.getPersistentData().m_128441_(KEY);
    }

    /**
     * Decodes lazily on first access and caches the result; malformed JSON throws a
     * RuntimeException, which joined catches and logs.
     */
    public static Policy policy(Mob mob) {
        return LOADED.computeIfAbsent(mob, m -> TemplateCodec.GSON.fromJson(
                m.getPersistentData().m_128461_(KEY), Policy.class));
    }

    /**
     * Uses the rule's first member.
     */
    public static void configure(Mob primary, NaturalSpawnRule rule, UUID pair) {
        configure(primary, rule, rule.members().get(0), pair);
    }

    public static void configure(Mob primary, NaturalSpawnRule rule,
                                 NaturalSpawnRule.Member member, UUID pair) {
        // Each Mob in the group gathered from the primary gets the policy; the primary gets the
        // member's loot and counted=true, the rest get the helper loot and counted=false.
        for (Entity entity : primary.m_20201_().m_20199_().toList()) {
            if (entity instanceof Mob mob) {
                NaturalLoot.configure(mob, mob == primary
                        ? member.loot() : member.loot().helper());
                Policy policy = new Policy(rule.id(), rule.alignment(), rule.controllable(),
                        rule.joinCosts(member), rule.joinXpLevels(member), rule.teamRelations(),
                        mob == primary, rule.recruitmentEnabled(), rule.affectedByPeaceful(),
                        rule.allowFriendlyPlayerAttacks());
                mob.getPersistentData().m_128359_(KEY, TemplateCodec.GSON.toJson(policy));
                mob.getPersistentData().m_128362_(PAIR, pair);
                LOADED.put(mob, policy);
                mob.getPersistentData().m_128359_(
                        "hyw_recruitment_manager:combat_stance", rule.strategy().id());
                mob.getPersistentData().m_128379_(
                        "hyw_recruitment_manager:spawn_hold", rule.hold());
                if (mob instanceof BaseCombatEntity nativeUnit) {
                    nativeUnit.setCommandHold(rule.hold());
                    nativeUnit.setAttackStrategy(
                            AttackStrategy.fromId(rule.strategy().id()));
                }
                // Combat state is cleared before the home is set to the current position, so the
                // mob does not resume an earlier engagement.
                CombatService.forget(mob);
                CombatService.setHome(mob, mob.m_20182_());
                CombatService.manage(mob);
                ScaleRuntime.publish(mob);
            }
        }
        // Only the primary is added to the population, matching the counted flag.
        NaturalPopulation.get(primary.m_20194_()).add(primary.m_20148_(), rule.id());
        // Relations are pushed right away instead of waiting for the periodic refresh in tick.
        refreshRelations(primary.m_20194_(), owner(primary), policy(primary));
    }

    /**
     * Loot is inherited even from claimed sources; army data is copied only while the source is
     * unclaimed. The child is counted only when it replaces a counted source, so a replaced
     * primary stays counted but an extra copy of it is not.
     */
    public static void inherit(Mob source, Mob child, boolean replacement) {
        NaturalLoot.inherit(source, child, replacement);
        if (!unclaimed(source)) {
            return;
        }
        Policy original = policy(source);
        boolean counted = replacement && original.counted();
        Policy next = new Policy(original.rule(), original.alignment(), original.controllable(),
                original.costs(), original.xp(), original.teams(), counted,
                original.recruitmentEnabled(), original.affectedByPeaceful(),
                original.allowFriendlyPlayerAttacks());
        child.getPersistentData().m_128359_(KEY, TemplateCodec.GSON.toJson(next));
        LOADED.put(child, next);
        for (String key : List.of(PAIR, LEADER)) {
            if (source.getPersistentData().m_128403_(key)) {
                child.getPersistentData().m_128362_(key, source.getPersistentData().m_128342_(key));
            }
        }
        // On replacement the population entry and leader mapping move to the child, then every
        // loaded mob on the same server re-resolves its leader so LEADER tags naming the old UUID
        // follow to the new one.
        if (replacement) {
            NaturalPopulation population = NaturalPopulation.get(source.m_20194_());
            population.remove(source.m_20148_());
            if (counted) {
                population.add(child.m_20148_(), next.rule());
            }
            population.replaceLeader(source.m_20148_(), child.m_20148_());
            for (Mob follower : new ArrayList<>(LOADED.keySet())) {
                if (follower.m_20194_() == source.m_20194_()) {
                    resolveLeader(follower, population);
                }
            }
        }
    }

    /**
     * Starts from the policy default; each team entry the player belongs to overrides it, and
     * HOSTILE returns at once. Example: default NEUTRAL, entries a=FRIENDLY and b=HOSTILE, player
     * in both gives HOSTILE in either order; in a alone gives FRIENDLY. Keys with the "hyw:"
     * prefix name a relation-system team by UUID; other keys have a prefix the length of
     * "minecraft:" stripped and are compared with the player's scoreboard team name.
     */
    public static NaturalSpawnRule.Alignment alignment(Policy policy, ServerPlayer player) {
        NaturalSpawnRule.Alignment result = policy.alignment();
        boolean matched = false;
        for (Map.Entry<String, NaturalSpawnRule.Alignment> entry
                : policy.teams().entrySet()) {
            boolean belongs;
            if (entry.getKey().startsWith("hyw:")) {
                TeamRelationData team = RelationSystem.getTeamRelationData(
                        UUID.fromString(entry.getKey().substring(4)));
                belongs = team != null && team.getAllMembers()
                        .containsKey(player.m_20148_());
            } else {
                belongs = player.m_5647_() != null && player.m_5647_().m_5758_().equals(
                        entry.getKey().substring("minecraft:".length()));
            }
            if (belongs) {
                if (entry.getValue() == NaturalSpawnRule.Alignment.HOSTILE) {
                    return entry.getValue();
                }
                result = entry.getValue();
                matched = true;
            }
        }
        return result;
    }

    /**
     * Requires an unclaimed mob on a server level, the player online, a controllable policy and
     * FRIENDLY alignment.
     */
    public static boolean canControl(Mob mob, UUID playerId) {
        if (!unclaimed(mob) || !(mob.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
        return player != null && policy(mob).controllable()
                && alignment(policy(mob), player) == NaturalSpawnRule.Alignment.FRIENDLY;
    }

    private static void refreshRelations(
            net.minecraft.server.MinecraftServer server, UUID owner, Policy policy) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // FRIENDLY becomes CONTROL when the policy is controllable; setRelation is called only
            // when the stored relation differs.
            RelationSystem.RelationType relation = switch (alignment(policy, player)) {
                case HOSTILE -> RelationSystem.RelationType.HOSTILE;
                case NEUTRAL -> RelationSystem.RelationType.NEUTRAL;
                case FRIENDLY -> policy.controllable()
                        ? RelationSystem.RelationType.CONTROL
                        : RelationSystem.RelationType.FRIENDLY;
            };
            if (RelationSystem.getRelation(owner, player.m_20148_()) != relation) {
                RelationSystem.setRelation(owner, player.m_20148_(), relation);
            }
        }
    }

    /**
     * If the mob has no natural_loot tag yet, its rule's loot settings are installed before the
     * army markers, population entry, cache entry and follow handle are removed.
     */
    public static void claimed(Mob mob) {
        if (!mob.getPersistentData().m_128441_("hyw_recruitment_manager:natural_loot")) {
            NaturalLootSettings loot = NaturalLoot.settings(mob);
            if (loot != null) {
                NaturalLoot.configure(mob, loot);
            }
        }
        NaturalPopulation.get(mob.m_20194_()).remove(mob.m_20148_());
        mob.getPersistentData().m_128473_(KEY);
        mob.getPersistentData().m_128473_(LEADER);
        mob.getPersistentData().m_128473_(PAIR);
        LOADED.remove(mob);
        closeFollow(mob);
    }

    private static void closeFollow(Mob mob) {
        NavigationController.Handle handle = FOLLOW.remove(mob);
        if (handle != null) {
            handle.close();
        }
    }

    /**
     * Returns the live leader UUID, or null when the mob has no LEADER tag. When the population no
     * longer resolves the leader, or resolves it to the follower itself, the tag is dropped and
     * the driver's follow handle closed; a leader that moved, for example after a replacement, is
     * written back into the tag.
     */
    private static UUID resolveLeader(Mob follower, NaturalPopulation population) {
        if (!follower.getPersistentData().m_128403_(LEADER)) {
            return null;
        }
        UUID previous = follower.getPersistentData().m_128342_(LEADER);
        UUID current = population.resolveLeader(previous);
        if (current == null || current.equals(follower.m_20148_())) {
            follower.getPersistentData().m_128473_(LEADER);
            closeFollow(MountService.drivingMob(follower));
            return null;
        }
        if (!current.equals(previous)) {
            follower.getPersistentData().m_128362_(LEADER, current);
        }
        return current;
    }

    /**
     * Reloaded counted mobs re-register with the population and re-resolve their leader; bad
     * metadata is logged so one broken mob does not fail the join.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof Mob mob
                && unclaimed(mob)) {
            try {
                Policy p = policy(mob);
                NaturalPopulation population = NaturalPopulation.get(mob.m_20194_());
                if (p.counted()) {
                    population.add(mob.m_20148_(), p.rule());
                }
                resolveLeader(mob, population);
            } catch (RuntimeException invalid) {
                HyrmMod.LOGGER.error(
                        "Invalid natural army metadata on {}", mob.m_20148_(), invalid);
            }
        }
    }

    /**
     * The handle and cache entry are always dropped; the population entry is removed only for
     * unclaimed mobs whose m_146911_ value reports m_146965_ true, and other departures keep it.
     */
    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof Mob mob) {
            closeFollow(mob);
            LOADED.remove(mob);
            if (unclaimed(mob) && mob.m_146911_() != null
                    && mob.m_146911_().m_146965_()) {
                NaturalPopulation.get(mob.m_20194_()).remove(mob.m_20148_());
            }
        }
    }

    /**
     * Index in the LOADED snapshot where the next tick starts, so the navigation budget rotates
     * across mobs instead of always serving the same ones.
     */
    private static int followCursor;

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // At most four mobs per tick get navigation begun, retargeted or ticked.
        int budget = 4;
        long now = server.m_129783_().m_46467_();
        Set<UUID> refreshed = new HashSet<>();
        NaturalPopulation population = NaturalPopulation.get(server);
        ArrayList<Map.Entry<Mob, Policy>> entries = new ArrayList<>(LOADED.entrySet());
        if (entries.isEmpty()) {
            followCursor = 0;
            return;
        }
        // floorMod keeps the cursor in range after the map shrinks. If the budget is never used
        // up, the next tick starts one further along. Example: 10 entries and cursor 8 visit 8, 9,
        // 0..7; if the fourth navigation happens at index 1, the next tick starts at 2.
        int start = Math.floorMod(followCursor, entries.size());
        int resume = (start + 1) % entries.size();
        for (int offset = 0; offset < entries.size(); offset++) {
            int index = (start + offset) % entries.size();
            Map.Entry<Mob, Policy> entry = entries.get(index);
            Mob mob = entry.getKey();
            if (mob.m_213877_() || !mob.m_6084_() || mob.m_20194_() != server) {
                continue;
            }
            Policy p = entry.getValue();
            UUID owner = owner(mob);
            // Relations are refreshed when now is a multiple of 100; the refreshed set limits that
            // to once per owner per tick, since many mobs share an owner.
            if (now % 100L == 0L && refreshed.add(owner)) {
                refreshRelations(server, owner, p);
            }
            UUID leaderId = resolveLeader(mob, population);
            if (leaderId == null) {
                continue;
            }
            Mob driver = MountService.drivingMob(mob);
            Entity leader = ((ServerLevel) mob.m_9236_()).m_8791_(leaderId);
            if (leader == null) {
                closeFollow(driver);
                continue;
            }
            // A dead, non-mob, claimed or other-rule leader ends following for good: the tag is
            // removed and the home becomes the driver's current position.
            if (!leader.m_6084_() || !(leader instanceof Mob leaderMob)
                    || !unclaimed(leaderMob)
                    || !policy(leaderMob).rule().equals(p.rule())) {
                mob.getPersistentData().m_128473_(LEADER);
                closeFollow(driver);
                CombatService.setHome(mob, driver.m_20182_());
                continue;
            }
            // Following pauses while the mob is moved, fighting, targeting or held; the LEADER tag
            // is kept so following resumes later.
            if (MovementService.isActive(mob) || CombatService.isFighting(mob)
                    || mob.m_5448_() != null
                    || mob.getPersistentData().m_128471_(
                            "hyw_recruitment_manager:spawn_hold")) {
                closeFollow(driver);
                continue;
            }
            // Within 16.0 the follower stops navigating and holds its current position as home.
            double gap = driver.m_20280_(leader);
            if (gap < 16.0) {
                closeFollow(driver);
                CombatService.setHome(mob, driver.m_20182_());
                continue;
            }
            // Mobs past the budget still get the checks above but no navigation, and skipping them
            // does not consume budget.
            if (budget <= 0) {
                continue;
            }
            // Home is set to the leader so combat logic pulls the mob back there.
            CombatService.setHome(mob, leader.m_20182_());
            NavigationController.Handle handle = FOLLOW.get(driver);
            if (handle == null) {
                // Drivers already under another navigation controller, or unsupported by it, are
                // left alone.
                if (NavigationController.isControlled(driver)) {
                    continue;
                }
                if (!NavigationController.assess(driver).supported()) {
                    continue;
                }
                handle = NavigationController.begin(driver, leader.m_20182_(),
                        new NavigationController.Settings(1.0D, 3.0D, 20, 100, 1200), now);
                FOLLOW.put(driver, handle);
            } else {
                handle.retarget(leader.m_20182_());
            }
            // A handle that stops running is closed so a fresh one can begin on a later tick.
            if (handle.tick(now, true, true) != NavigationController.Status.RUNNING) {
                closeFollow(driver);
            }
            // When the fourth navigation happens, the next tick resumes just after this index.
            if (--budget == 0) {
                resume = (index + 1) % entries.size();
            }
        }
        followCursor = resume;
    }

    /**
     * Every follow handle is closed before the maps are cleared, so no navigation stays active.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        for (NavigationController.Handle h : FOLLOW.values()) {
            h.close();
        }
        FOLLOW.clear();
        LOADED.clear();
        followCursor = 0;
        NaturalSpawnStore.forget(event.getServer());
    }
}
