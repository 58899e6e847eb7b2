/*
 * Drives spell casting for managed mobs on the server. Each living tick either advances the spell
 * in progress, waits on a pending recast, or, every five ticks, picks a new spell rule and starts
 * it through MageBridge; finishing or cancelling a spell sets its cooldown. Per-mob progress is
 * kept in a weak map of State, while cooldown deadlines are stored in the mob's persistent data,
 * keyed by spell id. A thread-local records whose spell callback is running, so that the event
 * handlers can tell spell projectiles and spell damage apart from normal attacks, which they may
 * block. The range queries let movement code approach to a distance the next spell can be cast
 * from.
 */
package com.garmera.hywrecruitmentmanager.mage;

import com.garmera.hywrecruitmentmanager.abilities.IndependentProjectiles;
import com.garmera.hywrecruitmentmanager.abilities.NormalAttackPolicy;
import com.garmera.hywrecruitmentmanager.audio.SoundOverridesRuntime;
import com.garmera.hywrecruitmentmanager.combat.AlliedEffects;
import com.garmera.hywrecruitmentmanager.combat.CombatRules;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.ai.RangedPositioning;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedBetterCombat;
import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.combat.features.CombatFeaturesRuntime;
import com.garmera.hywrecruitmentmanager.editor.data.MageSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mixin.MoveControlStateAccess;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.navigation.NaturalCombatRoutes;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class MageCasting {
    /**
     * Persistent-data key of a tag that maps each spell id to the clock tick at which that spell
     * is ready again.
     */
    public static final String COOLDOWNS = "hyw_recruitment_manager:mage_cooldowns";
    /**
     * Persistent-data flag set on entities that were spawned by a spell, so the spawn and attack
     * handlers let them through.
     */
    private static final String SPELL_ENTITY = "hyw_recruitment_manager:mage_spell_entity";
    /**
     * Weak keys let the state of a mob that is no longer referenced anywhere drop out without an
     * explicit forget call.
     */
    private static final Map<Mob, State> STATES = new WeakHashMap<>();
    // Mob whose spell callback is currently running on this thread
    private static final ThreadLocal<Mob> CASTING = new ThreadLocal<>();

    private MageCasting() {
    }

    /**
     * Shortens each remaining cooldown by the given fraction, with the ratio clamped to 0..1. For
     * example, with now = 100, a deadline of 140 and a ratio of 0.25, the 40 remaining ticks
     * become ceil(40 × 0.75) = 30, so the new deadline is 130. A deadline already in the past
     * becomes now. Only entries that pass the type check are changed.
     */
    public static void reduceCooldowns(Mob mob, double ratio) {
        CompoundTag cooldowns = mob.getPersistentData().m_128469_(COOLDOWNS).m_6426_();
        long now = PreviewClock.now(mob);
        double keep = 1.0 - Math.max(0.0, Math.min(1.0, ratio));
        for (String id : cooldowns.m_128431_()) if (cooldowns.m_128425_(id,4))
            cooldowns.m_128356_(id, now + (long) Math.ceil(Math.max(0L, cooldowns.m_128454_(id) - now) * keep));
        // The edited tag is written back under the same key, so the change only takes effect
        // through this put.
        mob.getPersistentData().m_128365_(COOLDOWNS, cooldowns);
    }

    /**
     * Per-mob casting progress. active is the spell being cast and remaining is its ticks left.
     * pendingRecast, recasts, recastAt and recastExpires schedule follow-up casts of the same
     * choice. lastTick stops a second step within one clock tick. nextDecision throttles new
     * picks. aim is the point the spell is directed at.
     */
    private static final class State {
        Choice active, pendingRecast;
        int remaining, recasts; boolean recasting; long recastAt, recastExpires, lastTick = -1L, nextDecision; Vec3 aim;
    }
    public record Choice(MageSpec.Spell spell, MageSpec.Rule rule, LivingEntity target) {}

    public static boolean enabled(Mob mob) {
        return NativeTemplateSettings.mage(mob).enabled() && MageBridge.available();
    }

    /**
     * Counts as casting only while a started spell has not yet finished or been cancelled. A
     * pending recast alone does not count.
     */
    public static boolean casting(Mob mob) {
        State state = STATES.get(mob);
        return state != null && state.active != null;
    }

    /**
     * A mob's own spell callback is never blocked, so attacks launched by the spell pass.
     * Otherwise, normal attacks are blocked when the mage settings forbid them outright, or while
     * a spell is in progress.
     */
    public static boolean blocksNormalAttacks(Mob mob) {
        return CASTING.get() != mob && enabled(mob)
                && (!NativeTemplateSettings.mage(mob).allowNormalAttacks() || casting(mob));
    }

    public static double range(Mob mob) {
        return range(mob, CombatService.currentTarget(mob));
    }

    /**
     * When ranged positioning is configured, the configured stop distance can pull the approach in
     * closer than the spell range, but never push it further out.
     */
    public static double approachRange(Mob mob, LivingEntity target) {
        double range = range(mob, target);
        if (!RangedPositioning.configured(mob)) return range;
        return Math.min(range, NativeTemplateSettings.behavior(mob).extensions().rangedStopDistance());
    }

    /**
     * While a spell is being cast at this same target, that rule's range is used, so the mob does
     * not drift out mid-cast. Otherwise the best range among ready spells is used. If none is
     * ready, the best among all spells is used with a floor of 1.0, so the mob still closes in
     * during cooldowns; if no rule fits at all, this gives 1.0.
     */
    public static double range(Mob mob, LivingEntity target) {
        State state = STATES.get(mob);
        if (state != null && state.active != null && state.active.target() == target)
            return enemyRange(state.active.rule());
        long now = PreviewClock.now(mob);
        double ready = enemyRange(mob, target, now, true);
        return ready >= 0.0 ? ready : Math.max(1.0, enemyRange(mob, target, now, false));
    }

    /**
     * Returns -1 when the target is not a valid enemy or no offensive rule applies. The highest
     * rule priority wins, and among equal priorities the larger range wins. Rules that MageBridge
     * says would stop at the current spot, unless they cast at a position, are tracked separately.
     * Their range is capped just inside the current distance: at a distance of 10 and a range of
     * 16 this gives 9.25. They are used only when no other rule qualifies.
     */
    private static double enemyRange(Mob mob, LivingEntity target, long now, boolean requireReady) {
        if (!validEnemy(mob, target)) return -1.0;
        int bestPriority = -1, bestStopPriority = -1; double best = -1.0, bestStop = -1.0;
        for (MageSpec.Spell spell : NativeTemplateSettings.mage(mob).spells()) {
            MageBridge.Info api = MageBridge.info(spell.id());
            if (!spell.enabled() || api == null || !api.usable() || (requireReady && !ready(mob, spell, now))) continue;
            for (MageSpec.Rule rule : spell.rules()) {
                if (!offensive(rule) || !usageAllows(rule, true)
                        || rule.role() == MageSpec.Role.COUNTER && !MageBridge.isCasting(target)) continue;
                double range = enemyRange(rule);
                if (!rule.atPosition() && MageBridge.shouldStop(spell, mob, target)) {
                    range = Math.min(range, Math.max(1.0, mob.m_20270_(target) - .75));
                    if (rule.priority() > bestStopPriority) { bestStopPriority = rule.priority(); bestStop = range; }
                    else if (rule.priority() == bestStopPriority) bestStop = Math.max(bestStop, range);
                } else if (rule.priority() > bestPriority){ bestPriority = rule.priority(); best = range; }
                else if (rule.priority() == bestPriority) best = Math.max(best, range);
            }
        }
        return best >= 0.0 ? best : bestStop;
    }

    /**
     * ENEMY_CLOSE only fires within its trigger distance, so that distance caps its range. For
     * example, a range of 20 and a trigger distance of 6 give 6.
     */
    private static double enemyRange(MageSpec.Rule rule) {
        return rule.role() == MageSpec.Role.ENEMY_CLOSE
                ? Math.min(castRange(rule), rule.triggerDistance()) : castRange(rule);
    }

    /**
     * The && binds tighter than ||: the mob itself always counts as an ally; any other entity must
     * be relation-protected and not an enemy relation.
     */
    public static boolean ally(Mob mob, LivingEntity target) {
        return target == mob || ServerRelationHelper.isRelationProtected(mob, target)
                && !ServerRelationHelper.isEnemyRelation(mob, target);
    }

    /**
     * Targets the mob is explicitly attacking are checked against the explicit-damage rules; all
     * other targets use the general combat rules.
     */
    public static boolean validEnemy(Mob mob, LivingEntity target) {
        return target != null && target.m_6084_() && (CombatService.explicitlyAttacking(mob, target)
                ? CombatRules.explicitDamageAllowed(mob, target) : CombatRules.allowed(mob, target));
    }

    public static boolean ready(Mob mob, MageSpec.Spell spell, long now) {
        // A spell with no stored deadline reads as 0 here, so it counts as ready as long as the
        // clock is not negative.
        return spell.enabled() && mob.getPersistentData().m_128469_(COOLDOWNS).m_128454_(spell.id()) <= now;
    }

    /**
     * Parsed as (when == COMBAT) == combat. AUTO rules always apply, COMBAT rules apply only in
     * combat, and any other usage applies only out of combat.
     */
    public static boolean usageAllows(MageSpec.Rule rule, boolean combat) {
        return rule.when() == MageSpec.When.AUTO || rule.when() == MageSpec.When.COMBAT == combat;
    }

    /**
     * Builds one Choice for each ready, usable spell rule whose role finds a target. Being in
     * combat means the enemy is valid. Rules whose condition fails produce nothing; for example,
     * SELF_HEAL with 8/20 health is 40% and fires only if healthPercent is above 40.
     */
    public static List<Choice> candidates(Mob mob, LivingEntity enemy, long now) {
        ArrayList<Choice> result = new ArrayList<>(); boolean combat = validEnemy(mob, enemy);
        List<LivingEntity> allies = null;
        for (MageSpec.Spell spell : NativeTemplateSettings.mage(mob).spells()) {
            MageBridge.Info api = MageBridge.info(spell.id());
            if (!ready(mob, spell, now) || api == null || !api.usable()) continue;
            for (MageSpec.Rule rule : spell.rules()) {
                if (!usageAllows(rule, combat)) continue;
                LivingEntity target = null;
                switch (rule.role()) {
                    case SELF_HEAL -> { if (mob.m_21223_() / mob.m_21233_() * 100f < rule.healthPercent()) target = mob; }
                    case SELF_BUFF -> target = mob;
                    // Distances here are compared as squares against the squared trigger distance,
                    // which avoids a square root.
                    case SELF_ESCAPE -> { if (combat && mob.m_20280_(enemy) <= rule.triggerDistance() * rule.triggerDistance()) target = mob; }
                    case ENEMY, TARGET_ENEMY -> { if (combat) target = enemy; }
                    case ENEMY_CLOSE -> { if (combat && mob.m_20280_(enemy) <= rule.triggerDistance() * rule.triggerDistance()) target = enemy; }
                    case COUNTER -> { if (combat && MageBridge.isCasting(enemy)) target = enemy; }
                    case SUMMON -> target = combat ? enemy : mob;
                    case SUMMON_CONTROL, ALLY_HEAL, ALLY_BUFF -> {
                        // Nearby allies are queried at most once per call, within the scan range
                        // capped at 128, and shared by every ally-targeting rule.
                        if (allies == null) allies = mob.m_9236_().m_6443_(LivingEntity.class,
                                mob.m_20191_().m_82400_(Math.min(128.0, CombatService.scanRange(mob))),
                                e -> e != mob && e.m_6084_() && !e.m_5833_() && ally(mob, e));
                        // Filters by ownership for SUMMON_CONTROL, by missing health for
                        // ALLY_HEAL, and by cast range and the m_148306_ check for all three
                        // roles. ALLY_HEAL prefers the lowest health fraction and other roles
                        // score 0, so ties, and every other role, go to the nearest ally.
                        target = allies.stream()
                                .filter(e -> rule.role() != MageSpec.Role.SUMMON_CONTROL
                                        || (e.getPersistentData().m_128403_("hyw_recruitment_manager:summoned_by")
                                        && e.getPersistentData().m_128342_("hyw_recruitment_manager:summoned_by")
                                        .equals(mob.m_20148_())))
                                .filter(e -> rule.role() != MageSpec.Role.ALLY_HEAL
                                        || e.m_21223_() / e.m_21233_() * 100f < rule.healthPercent())
                                .filter(e -> mob.m_20280_(e) <= castRange(rule) * castRange(rule))
                                .filter(e -> mob.m_21574_().m_148306_(e))
                                .min(Comparator.comparingDouble((LivingEntity e) -> rule.role() == MageSpec.Role.ALLY_HEAL
                                        ? (double) (e.m_21223_() / e.m_21233_()) : 0.0)
                                        .thenComparingDouble(mob::m_20280_)).orElse(null);
                        // A buff with no ally in reach falls back to the caster itself.
                        if (target == null && rule.role() == MageSpec.Role.ALLY_BUFF) target = mob;
                    }
                }
                // All targets must pass the same m_148306_ check. The stop test is skipped for
                // self-cast and position-cast rules. TARGET_ENEMY is dropped when an ally stands
                // in the line of fire.
                if (target != null && mob.m_21574_().m_148306_(target)
                        && (target == mob || rule.atPosition() || !MageBridge.shouldStop(spell, mob, target))
                        && !(rule.role() == MageSpec.Role.TARGET_ENEMY && blockedByAlly(mob, target)))
                    result.add(new Choice(spell, rule, target));
            }
        }
        return result;
    }

    /**
     * Expands the mob's box along the eye-to-eye segment and grows it by 0.3 to gather candidate
     * allies. Each ally's box is grown by 0.2, and the ally blocks if the segment passes through
     * it.
     */
    private static boolean blockedByAlly(Mob mob, LivingEntity target) {
        Vec3 start = mob.m_146892_(), end = target.m_146892_();
        return mob.m_9236_().m_6443_(LivingEntity.class, mob.m_20191_().m_82369_(end.m_82546_(start)).m_82400_(.3),
                blocker -> blocker != mob && blocker != target && ally(mob, blocker)).stream().anyMatch(blocker ->
                blocker.m_20191_().m_82400_(.2).m_82371_(start, end).isPresent());
    }

    /**
     * Keeps only choices with the highest priority and picks one of them uniformly at random. An
     * empty list gives null.
     */
    public static Choice select(List<Choice> choices, RandomSource random) {
        int best = choices.stream().mapToInt(choice -> choice.rule().priority()).max().orElse(0);
        List<Choice> eligible = choices.stream().filter(choice -> choice.rule().priority() == best).toList();
        return eligible.isEmpty() ? null : eligible.get(random.m_188503_(eligible.size()));
    }

    /**
     * Advances one mob by at most one clock tick in this order: an active spell, then a pending
     * recast, then a new pick. Each branch returns, so only one of them runs per tick.
     */
    public static void tick(Mob mob, LivingEntity enemy, boolean movementBlocked) {
        if (MagePreviewService.manualSimulation(mob) || MagePreviewService.paused(mob)) return;
        if (!enabled(mob) || CombatFeaturesRuntime.silenced(mob)) { forget(mob); return; }
        State s = STATES.computeIfAbsent(mob, ignored -> new State()); long now = PreviewClock.now(mob);
        // Travel is halted before the once-per-tick guard, so a repeated call within the same tick
        // still holds the mob in place.
        if (movementBlocked) stopNaturalTravel(mob); if (s.lastTick == now) return; s.lastTick = now;
        // Death, removal, hidden or carrier mounting, cease-fire or ordinary movement cancel any
        // cast and clear pending recasts.
        if (!mob.m_6084_() || mob.m_213877_() || mob.m_21525_() || MountService.hiddenPassenger(mob)
                || MountService.isArmyCarrier(mob) && !NativeTemplateSettings.behavior(mob).mountAttacks()
                || CombatService.stance(mob) == CombatStance.CEASE_FIRE
                || CombatService.ordinaryMovement(mob)) {
            cancel(mob, s); return;
        }
        if (s.active != null) {
            Choice choice = s.active; LivingEntity target = choice.target();
            // A negative rule range means the default of 32. The tolerance adds 10% capped at 2
            // blocks, so a range of 16 becomes 17.6 and 32 becomes 34, which stops small movements
            // from cancelling the cast.
            double range = choice.rule().range() < 0.0 ? 32.0 : choice.rule().range();
            boolean routeTarget = choice.rule().atPosition()
                    && choice.rule().role() != MageSpec.Role.SELF_ESCAPE;
            range += Math.min(2.0, range * 0.1);
            // Position-cast spells other than escapes check only the distance to the aim point.
            // All others cancel when the target is dead, in another level, out of range, or should
            // stop, or when it no longer counts as an enemy (for offensive rules) or an ally (for
            // the rest).
            if (routeTarget ? mob.m_20182_().m_82557_(s.aim) > range * range : !target.m_6084_()
                    || target.m_9236_() != mob.m_9236_()
                    || mob.m_20280_(target) > range * range
                    || MageBridge.shouldStop(choice.spell(), mob, target)
                    || (offensive(choice.rule()) && target != mob
                    ? !validEnemy(mob, target) : !ally(mob, target))) { cancel(mob, s); return; }
            stopNaturalTravel(mob); MageBridge.aim(mob, target, s.aim,
                    choice.rule().atPosition() || choice.rule().role() == MageSpec.Role.SELF_ESCAPE);
            invoke(mob, choice.spell(), () -> MageBridge.tick(choice.spell(), mob));
            // The spell is ticked on every tick of its duration, and finish runs only when
            // remaining reaches zero.
            if (--s.remaining > 0) return;
            boolean[] completed = new boolean[]{false};
            invoke(mob, choice.spell(), () -> completed[0] = MageBridge.finish(choice.spell(), mob, target,
                    s.aim, choice.rule().atPosition() || choice.rule().role() == MageSpec.Role.SELF_ESCAPE));
            if (completed[0]) {
                // The recast count is read only on the first completion. During a recast it keeps
                // its already decremented value. Summon roles never recast.
                if (!s.recasting) s.recasts = choice.rule().role() == MageSpec.Role.SUMMON
                        || choice.rule().role() == MageSpec.Role.SUMMON_CONTROL ? 0
                        : MageBridge.recastCount(choice.spell(), mob);
                if (s.recasts > 0) {
                    // The recast becomes due 20 ticks after completion and is dropped if still
                    // unstarted 100 ticks after that.
                    s.pendingRecast = choice; s.recastAt = now + 20L; s.recastExpires = s.recastAt + 100L;
                }
            } else { s.pendingRecast = null; s.recasts = 0; }
            s.recasting = false;
            // The cooldown is at least one tick, so the same spell cannot restart on the very next
            // tick.
            cooldown(mob, choice.spell().id(), now + Math.max(1, MageBridge.cooldown(choice.spell())));
            s.active = null; s.nextDecision = now + 5L; MagePreviewNetwork.cast(mob, choice.spell().id(),
                    choice.spell().level(), 2);
            return;
        }
        // While a recast is pending, no new spell is picked. It waits for its due time and for the
        // target to be in cast range.
        if (s.pendingRecast != null) {
            Choice choice = s.pendingRecast; LivingEntity target = choice.target();
            // Drops the recast when it has expired, the target is dead or in another level, the
            // spell is no longer enabled, or the target's relation has changed.
            boolean stillRelevant = now <= s.recastExpires && target.m_6084_()
                    && target.m_9236_() == mob.m_9236_()
                    && NativeTemplateSettings.mage(mob).spells().stream().anyMatch(spell -> spell.enabled()
                    && spell.id().equals(choice.spell().id()))
                    && (offensive(choice.rule()) && target != mob ? validEnemy(mob, target)
                    : ally(mob, target));
            if (!stillRelevant) { s.pendingRecast = null; s.recasts = 0; }
            else if (now < s.recastAt) return;
            else if (!(mob.m_20280_(target) > castRange(choice.rule()) * castRange(choice.rule()))
                    && !MageBridge.shouldStop(choice.spell(), mob, target)) {
                s.aim = target.m_20182_(); s.remaining = MageBridge.duration(choice.spell(), mob);
                if (choice.rule().role() == MageSpec.Role.SELF_ESCAPE && enemy != null)
                    s.aim = escapeAim(mob, enemy, choice.rule());
                boolean[] started = new boolean[]{false};
                invoke(mob, choice.spell(), () -> started[0] = MageBridge.start(choice.spell(), mob,
                        target, s.remaining, s.aim, choice.rule().atPosition()
                        || choice.rule().role() == MageSpec.Role.SELF_ESCAPE));
                // On success the recast becomes the active spell and one recast is used up.
                // recasting stops its completion from reloading the count. On failure it is
                // retried 10 ticks later.
                if (started[0]) { s.active = choice; s.pendingRecast = null; --s.recasts; s.recasting = true;
                    MagePreviewNetwork.cast(mob, choice.spell().id(), choice.spell().level(), 1); }
                else s.recastAt = now + 10L;
                return;
            }
            // A pending recast that is still relevant waits until its target is reachable
            else return;
        }
        // New picks are made at most every 5 ticks.
        if (now < s.nextDecision) return; s.nextDecision = now + 5L;
        List<Choice> choices = candidates(mob, enemy, now).stream()
                .filter(choice -> mob.m_20280_(choice.target()) <= castRange(choice.rule()) * castRange(choice.rule()))
                .toList();
        Choice choice = select(choices, mob.m_217043_());
        if (choice == null) return; double choiceRange = choice.rule().range() < 0.0 ? 32.0 : choice.rule().range();
        if (mob.m_20280_(choice.target()) > choiceRange * choiceRange) return;
        stopNaturalTravel(mob); s.aim = choice.target().m_20182_(); s.remaining = MageBridge.duration(choice.spell(), mob);
        if (choice.rule().role() == MageSpec.Role.SELF_ESCAPE && enemy != null)
            s.aim = escapeAim(mob, enemy, choice.rule());
        boolean[] started = new boolean[]{false};
        invoke(mob, choice.spell(), () -> started[0] = MageBridge.start(choice.spell(), mob, choice.target(), s.remaining, s.aim,
                choice.rule().atPosition() || choice.rule().role() == MageSpec.Role.SELF_ESCAPE));
        if (started[0]) { s.active = choice; MageBridge.aim(mob, choice.target(), s.aim,
                choice.rule().atPosition() || choice.rule().role() == MageSpec.Role.SELF_ESCAPE);
            ManagedBetterCombat.close(mob);
            // A spell that fails to start is put on a 20-tick cooldown, so the next pick can
            // choose a different spell.
            MagePreviewNetwork.cast(mob, choice.spell().id(), choice.spell().level(), 1); } else cooldown(mob, choice.spell().id(), now + 20L);
    }

    private static boolean offensive(MageSpec.Rule rule) {
        return switch (rule.role()) { case ENEMY, TARGET_ENEMY, ENEMY_CLOSE, COUNTER, SUMMON -> true; default -> false; };
    }

    /**
     * Does nothing while NavigationController has control. Otherwise it cancels combat routes,
     * stops path following, sets the move control to WAIT and zeroes four movement values, so the
     * mob stands still while casting.
     */
    public static void stopNaturalTravel(Mob mob) {
        if (NavigationController.isControlled(mob)) return; NaturalCombatRoutes.cancel(mob);
        mob.m_21573_().m_26573_();
        ((MoveControlStateAccess) mob.m_21566_()).hyrm$setOperation(MoveControl.Operation.WAIT);
        mob.m_7910_(0f); mob.m_21564_(0f); mob.m_21570_(0f); mob.m_21567_(0f);
    }

    /** An escape spell aims away from the enemy, level, at least four blocks or its cast range out. */
    private static Vec3 escapeAim(Mob mob, LivingEntity enemy, MageSpec.Rule rule) {
        // The Y component is dropped so the escape stays level. If the mob and enemy share a
        // column, +X is used instead of normalising a near-zero vector.
        Vec3 away = mob.m_20182_().m_82546_(enemy.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        if (away.m_82556_() < .001) away = new Vec3(1.0, 0.0, 0.0);
        // Starts from the mob's eyes: with a cast range of 2, the aim is 4 blocks out; with 10, it
        // is 10 blocks out.
        return mob.m_146892_().m_82549_(away.m_82541_().m_82490_(Math.max(4.0, castRange(rule))));
    }

    private static double castRange(MageSpec.Rule rule) { return rule.range() < 0.0 ? 32.0 : rule.range(); }
    private static void cooldown(Mob mob, String id, long until) {
        CompoundTag cooldowns = mob.getPersistentData().m_128469_(COOLDOWNS).m_6426_();
        cooldowns.m_128356_(id, until); mob.getPersistentData().m_128365_(COOLDOWNS, cooldowns);
    }

    /**
     * Applies the spell's sound overrides around the callback, then runs it with the casting
     * context set.
     */
    static void invoke(Mob caster, MageSpec.Spell spell, Runnable operation) {
        SoundOverridesRuntime.spell(caster, spell.sounds(), () -> invoke(caster, operation));
    }

    /**
     * Saves the previous casting mob and restores it in finally, so nested callbacks and thrown
     * exceptions leave the thread-local as it was, and the spawn-context entry is always matched
     * by an exit.
     */
    static void invoke(Mob mob, Runnable operation) {
        Mob previous = CASTING.get(); CASTING.set(mob); Object ownerContext = ManagedSpawnContext.enterNativeCallback(mob);
        try { operation.run(); }
        finally { ManagedSpawnContext.exitNativeCallback(ownerContext);
            if (previous == null) CASTING.remove(); else CASTING.set(previous); }
    }
    public static boolean spellCallback(Mob mob) { return CASTING.get() == mob; }

    /**
     * Always clears recast scheduling. Only an active spell gets a 20-tick cooldown, a matching
     * decision delay and a bridge cancel. The cancel notice is sent even if the bridge cancel
     * throws.
     */
    private static void cancel(Mob mob, State state) {
        state.pendingRecast = null; state.recasts = 0; state.recasting = false;
        Choice choice = state.active;
        if (choice == null) return; state.active = null; state.remaining = 0; state.aim = null;
        long retry = PreviewClock.now(mob) + 20L; state.nextDecision = retry;
        cooldown(mob, choice.spell().id(), retry);
        try { invoke(mob, choice.spell(), () -> MageBridge.cancel(choice.spell(), mob)); }
        finally { MagePreviewNetwork.cast(mob, choice.spell().id(), 0); }
    }

    /**
     * Removes the state first, so a later tick starts from a fresh State.
     */
    public static void forget(Mob mob) { State state = STATES.remove(mob); if (state != null) cancel(mob, state); }

    @SubscribeEvent
    public static void living(LivingEvent.LivingTickEvent event) {
        // Runs on the server for managed mobs only. Under manual preview simulation, it runs only
        // while the preview is executing.
        if (event.getEntity() instanceof Mob mob && !mob.m_9236_().f_46443_
                && NativeTemplateSettings.managed(mob) && (!MagePreviewService.manualSimulation(mob)
                || MagePreviewService.executing(mob)))
            tick(mob, CombatService.currentTarget(mob), CombatService.locksNaturalTravel(mob));
    }
    @SubscribeEvent public static void left(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof Mob mob && !event.getLevel().f_46443_) forget(mob);
    }
    @SubscribeEvent public static void spawned(EntityJoinLevelEvent event) {
        // Only freshly created entities on the server side are handled; entities loaded from disk
        // keep the flags they were saved with.
        if (event.getLevel().m_5776_() || event.loadedFromDisk()) return; Entity entity = event.getEntity();
        // Anything spawned while a spell callback runs is tagged as a spell entity and accepted
        // immediately.
        IndependentProjectiles.inherit(entity, null); if (CASTING.get() != null) { entity.getPersistentData().m_128379_(SPELL_ENTITY, true); return; }
        // Otherwise the entity can inherit the spell tag from the entity whose tick is spawning
        // it.
        inheritSpellEffect(entity, ManagedSpawnContext.currentTickEntity());
        if (entity.getPersistentData().m_128471_("hyw_recruitment_manager:independent_ability")) return;
        // A projectile from a mob whose normal attacks are disabled or blocked is refused, unless
        // it carries a spell or independent-ability tag.
        if (entity instanceof Projectile projectile
                && projectile.m_19749_() instanceof Mob caster
                && (!NormalAttackPolicy.enabled(caster) || blocksNormalAttacks(caster))
                && !entity.getPersistentData().m_128471_(SPELL_ENTITY)) event.setCanceled(true);
    }

    /**
     * Passes the spell tag only between two non-living entities in the same server level. The
     * tagged parent must have an owner other than itself, and the child must have that same owner.
     */
    public static void inheritSpellEffect(Entity child, Entity parent) {
        if (child == null || parent == null || child == parent || child instanceof LivingEntity
                || parent instanceof LivingEntity || child.m_9236_().f_46443_
                || child.m_9236_() != parent.m_9236_() || !parent.getPersistentData().m_128471_(SPELL_ENTITY))
            return;
        Entity parentOwner = AlliedEffects.owner(parent);
        Entity childOwner = AlliedEffects.owner(child);
        if (parentOwner != null && parentOwner != parent && childOwner == parentOwner)
            child.getPersistentData().m_128379_(SPELL_ENTITY, true);
    }

    @SubscribeEvent
    public static void attack(LivingAttackEvent event) {
        // Cancels damage from a mob whose normal attacks are blocked, unless an ability is active,
        // the direct source carries an independent-ability or spell tag, or MageBridge recognises
        // the damage as spell damage.
        if (!event.getEntity().m_9236_().f_46443_ && event.getSource().m_7639_() instanceof Mob caster
                && blocksNormalAttacks(caster)) {
            Entity direct = event.getSource().m_7640_();
            if (!NormalAttackPolicy.abilityActive()
                    && (direct == null || !direct.getPersistentData().m_128471_("hyw_recruitment_manager:independent_ability"))
                    && !MageBridge.spellDamage(event.getSource())
                    && (direct == null || !direct.getPersistentData().m_128471_(SPELL_ENTITY)))
                event.setCanceled(true);
        }
    }
}
