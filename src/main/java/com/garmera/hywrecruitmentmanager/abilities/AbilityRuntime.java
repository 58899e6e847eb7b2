/*
 * Runs timed abilities for mobs on the server each tick. Projectile rules fire as a single shot, a
 * burst of shots spaced by an interval, or a simultaneous salvo. Potion rules are applied to the
 * mob itself, its current target, or a chosen ally. Cooldown deadlines are loaded lazily from the
 * mob's persistent data into a weak per-mob cache and written back whenever a deadline changes,
 * while pending bursts exist only in memory. Both caches are dropped when a mob leaves its level,
 * when the server stops, or through invalidateCooldowns and copyState, and they are rebuilt on the
 * next tick.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.compat.HumanoidCombatSupport;
import com.garmera.hywrecruitmentmanager.combat.features.CombatFeaturesRuntime;
import com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.PreviewClock;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side runtime for conjured projectiles and safe potion abilities. */
@Mod.EventBusSubscriber(modid = HyrmMod.MOD_ID)
public final class AbilityRuntime {
    /**
     * Compound stored in the mob's persistent data that maps ability keys ("p:<key>" for
     * projectiles, "t:<key>:<ROLE>" for potions) to the PreviewClock tick at which each becomes
     * usable again.
     */
    public static final String COOLDOWNS_KEY = HyrmMod.MOD_ID + ":ability_cooldowns";

    /**
     * A pending burst: the shots still to fire, the tick of the next shot, and the UUID of the
     * target the burst is locked to.
     */
    private record Burst(int remaining, long next, UUID target) {}

    /**
     * Weak keys let mobs be collected without explicit removal; the synchronized wrapper guards
     * only the outer map, not the per-mob inner maps.
     */
    private static final Map<Mob, Map<String, Long>> COOLDOWNS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Mob, Map<String, Burst>> BURSTS = Collections.synchronizedMap(new WeakHashMap<>());

    private AbilityRuntime() {}

    /**
     * Forces the next tick to reload timers from persistent data.
     */
    public static void invalidateCooldowns(Mob mob) { COOLDOWNS.remove(mob); }

    /**
     * The full set of timer keys valid for the current spec; load and ready use it to drop timers
     * of abilities that no longer exist.
     */
    private static Set<String> keys(AbilitySpec spec) {
        Set<String> keys = new HashSet<>();
        spec.projectiles().forEach(r -> keys.add("p:" + r.key()));
        spec.potions().forEach(r -> r.roles().forEach(role -> keys.add(potionKey(r, role))));
        return keys;
    }

    /**
     * For example, rule key "fire" with role ENEMY gives "t:fire:ENEMY".
     */
    private static String potionKey(AbilitySpec.PotionRule r, AbilitySpec.Role role) { return "t:" + r.key() + ":" + role.name(); }

    private static Map<String, Long> load(Mob mob) {
        CompoundTag saved = mob.getPersistentData().m_128469_(COOLDOWNS_KEY);
        // Only keys present in the current spec with non-negative deadlines are kept.
        Map<String, Long> timers = new HashMap<>();
        // tag type 4 = long
        for (String key : keys(NativeTemplateSettings.abilities(mob)))
            if (saved.m_128425_(key, 4) && saved.m_128454_(key) >= 0) timers.put(key, saved.m_128454_(key));
        // A timer saved per potion applies to each of its roles that has no timer of its own.
        for (var potion : NativeTemplateSettings.abilities(mob).potions())
            if (saved.m_128425_("t:" + potion.key(), 4))
                for (var role : potion.roles()) timers.putIfAbsent(potionKey(potion, role), saved.m_128454_("t:" + potion.key()));
        return timers;
    }

    /**
     * put returns the previous deadline, so an unchanged deadline skips the NBT write; for
     * example, with p:a already at 100, setting 100 again writes nothing.
     */
    private static void ready(Mob mob, AbilitySpec spec, Map<String, Long> timers, String key, long deadline) {
        if (Objects.equals(timers.put(key, deadline), deadline)) return;
        timers.keySet().retainAll(keys(spec));
        // The compound is rebuilt from the pruned map rather than patched, so stale keys also
        // disappear from the saved data.
        CompoundTag saved = new CompoundTag(); timers.forEach(saved::m_128356_);
        mob.getPersistentData().m_128365_(COOLDOWNS_KEY, saved);
    }

    /** Copies saved ability cooldowns to a replacement mob and resets its cached state. */
    public static void copyState(Mob previous, Mob replacement) {
        // tag type 10 = compound
        if (previous.getPersistentData().m_128425_(COOLDOWNS_KEY, 10))
            replacement.getPersistentData().m_128365_(COOLDOWNS_KEY, previous.getPersistentData().m_128469_(COOLDOWNS_KEY).m_6426_());
        else replacement.getPersistentData().m_128473_(COOLDOWNS_KEY);
        // Cached entries for the replacement are cleared so its next tick reloads from the copied
        // data instead of using stale cached state.
        COOLDOWNS.remove(replacement); BURSTS.remove(replacement);
    }

    /**
     * Cooldowns are still held in persistent data, so a mob that re-enters reloads them on its
     * next tick; pending bursts are lost.
     */
    @SubscribeEvent public static void left(EntityLeaveLevelEvent e) {
        if (e.getEntity() instanceof Mob mob) { COOLDOWNS.remove(mob); BURSTS.remove(mob); }
    }
    /**
     * Clears the caches for every mob at once.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent e) { COOLDOWNS.clear(); BURSTS.clear(); }

    /**
     * Checks only configuration; it ignores cooldowns, targets and AbilitySafety.
     */
    public static boolean enabledOffense(Mob mob) {
        var spec = NativeTemplateSettings.abilities(mob);
        return (spec.projectilesEnabled() && spec.projectiles().stream().anyMatch(AbilitySpec.ProjectileRule::enabled))
                || (spec.potionsEnabled() && spec.potions().stream().anyMatch(p -> p.enabled() && p.roles().contains(AbilitySpec.Role.ENEMY)))
                || CombatFeaturesRuntime.enabledOffense(mob);
    }

    /** Shortest range among the enabled offensive abilities, skills and features, or 0 when there is none. */
    public static double offensiveRange(Mob mob, LivingEntity target) {
        // Starts at infinity so any enabled source lowers it; for example, a projectile at 16 and
        // an enemy potion at 8 give 8.
        var spec = NativeTemplateSettings.abilities(mob); double range = Double.POSITIVE_INFINITY;
        if (spec.projectilesEnabled()) for (var r : spec.projectiles()) if (r.enabled()) range = Math.min(range, r.range());
        if (spec.potionsEnabled()) for (var r : spec.potions()) if (r.enabled() && r.roles().contains(AbilitySpec.Role.ENEMY)) range = Math.min(range, r.range());
        var skills = NativeTemplateSettings.skills(mob);
        // Skill range counts only when at least one skill is on and the mob passes
        // HumanoidCombatSupport.eligible.
        if ((skills.spin() || skills.dash() || skills.slam()) && HumanoidCombatSupport.eligible(mob)) range = Math.min(range, skills.triggerRange());
        // A feature range of 0 or less means no feature range, so it is not allowed to pull the
        // minimum to zero.
        double feature = CombatFeaturesRuntime.offensiveRange(mob); if (feature > 0) range = Math.min(range, feature);
        // With no enabled source, range stays infinite and 0 is returned.
        return Double.isFinite(range) ? range : 0;
    }

    public static void tick(Mob mob) {
        if (mob.m_9236_().f_46443_ || !mob.m_6084_() || mob.m_21525_()) return;
        // Silencing drops pending bursts so they do not resume afterwards; cooldown timers stay.
        if (CombatFeaturesRuntime.silenced(mob)) { BURSTS.remove(mob); return; }
        var spec = NativeTemplateSettings.abilities(mob); if (!spec.projectilesEnabled() && !spec.potionsEnabled()) return;
        long now = PreviewClock.now(mob);
        // The first tick for a mob loads its timers from persistent data, and later ticks reuse
        // the cached map.
        Map<String, Long> timers = COOLDOWNS.computeIfAbsent(mob, AbilityRuntime::load);
        Map<String, Burst> bursts = BURSTS.computeIfAbsent(mob, m -> new HashMap<>());
        // Target and offensive status are read once and shared by every rule in this tick.
        LivingEntity target = CombatService.currentTarget(mob); boolean offensive = AbilitySafety.offensive(mob);
        if (spec.projectilesEnabled()) for (var rule : spec.projectiles()) {
            String key = "p:" + rule.key();
            // A disabled rule or a mob that is not currently offensive also cancels any burst
            // already underway.
            if (!rule.enabled() || !offensive) { bursts.remove(key); continue; }
            // Simultaneous rules fire everything at once, so they never keep a burst.
            if (rule.simultaneous()) bursts.remove(key);
            Burst burst = bursts.get(key);
            if (burst != null) {
                // A burst ends if the target is gone, differs from the locked UUID, is no longer
                // an enemy, or is out of range; the distance value is compared against range
                // squared.
                if (target == null || !target.m_20148_().equals(burst.target()) || !AbilitySafety.enemy(mob, target)
                        || mob.m_20280_(target) > rule.range() * rule.range()) { bursts.remove(key); continue; }
                if (now < burst.next()) continue;
                // A failed follow-up shot ends the burst rather than retrying it.
                if (!IndependentProjectiles.fire(mob, target, rule)) { bursts.remove(key); continue; }
                // With count 3, the opening shot stores Burst(2, ...), the next shot stores
                // Burst(1, ...), and the third removes it, for three shots in total.
                if (burst.remaining() <= 1) bursts.remove(key);
                else bursts.put(key, new Burst(burst.remaining() - 1, now + rule.intervalTicks(), burst.target()));
                continue;
            }
            // A missing timer defaults to 0, so a new ability is ready immediately.
            if (now < timers.getOrDefault(key, 0L) || target == null || mob.m_20280_(target) > rule.range() * rule.range()) continue;
            if ((rule.simultaneous() ? IndependentProjectiles.salvo(mob, target, rule) : IndependentProjectiles.fire(mob, target, rule)))
                {
                    // The cooldown starts at the opening shot, so the burst's follow-up shots run
                    // during the cooldown.
                    ready(mob, spec, timers, key, now + AbilitySpec.secondsToTicks(rule.cooldownSeconds()));
                    if (!rule.simultaneous() && rule.count() > 1)
                        bursts.put(key, new Burst(rule.count() - 1, now + rule.intervalTicks(), target.m_20148_()));
                }
            else ready(mob, spec, timers, key, now + 20L);
        }
        // The ally list is built at most once per tick and only when an ally-role potion reaches
        // the search.
        List<LivingEntity> allies = null;
        // Roles are visited in enum order for each potion, so self, enemy and ally checks follow
        // that fixed order.
        if (spec.potionsEnabled()) for (var potion : spec.potions()) for (var role : AbilitySpec.Role.values()) {
            if (!potion.roles().contains(role)) continue;
            var rule = potion.forRole(role); String key = potionKey(rule, role);
            if (!rule.enabled() || now < timers.getOrDefault(key, 0L) || (rule.role().enemy() && !offensive)) continue;
            // An ally role is one that is neither self nor enemy.
            if (!rule.role().self() && !rule.role().enemy() && allies == null) {
                // The search radius is the largest range among enabled ally potions, so one query
                // serves them all; each rule then filters by its own range.
                double reach = spec.potions().stream().filter(r -> r.enabled() && r.roles().stream().anyMatch(v -> !v.self() && !v.enemy()))
                        .mapToDouble(AbilitySpec.PotionRule::range).max().orElse(0); allies = mob.m_9236_().m_6443_(LivingEntity.class,
                        mob.m_20191_().m_82400_(reach), e -> e != mob && e.m_6084_() && AbilitySafety.friendly(mob, e));
            }
            // Self targets the mob, enemy targets the current target, and ally picks the nearest
            // needing ally, or for heal roles the one with the lowest health fraction (10/20 beats
            // 15/20).
            LivingEntity recipient = rule.role().self() ? mob : rule.role().enemy() ? target
                    : allies.stream().filter(e -> mob.m_20280_(e) <= rule.range() * rule.range() && SafePotionAbilities.needs(rule, e))
                    .min(Comparator.comparingDouble(e -> rule.role().heal() ? e.m_21223_() / e.m_21233_() : mob.m_20280_(e))).orElse(null);
            // With no usable recipient, the rule retries in 5 + floorMod(id, 5) ticks, which is 5
            // to 9 and non-negative even for negative ids, so mobs with different ids spread their
            // checks apart.
            if (recipient == null || !recipient.m_6084_() || mob.m_20280_(recipient) > rule.range() * rule.range()
                    || !SafePotionAbilities.allowed(mob, recipient, rule) || !SafePotionAbilities.needs(rule, recipient))
                { ready(mob, spec, timers, key, now + 5 + Math.floorMod(mob.m_19879_(), 5)); continue; }
            // Success applies the full cooldown; failure retries after 20 ticks.
            ready(mob, spec, timers, key, now + (SafePotionAbilities.salvo(mob, recipient, rule)
                    ? AbilitySpec.secondsToTicks(rule.cooldownSeconds()) : 20));
        }
    }
}
