/*
 * Runs timed melee skills (spin, dash, slam, parry) and summon bursts for managed mobs, keeping
 * one State per mob in a weak map that is created from, and written back to, the mob's persistent
 * data. tick is the per-tick state machine: it schedules and fires pending summons, advances a
 * running skill through preparation, release and its active phase, or picks a new skill when idle,
 * with begin starting an activation and finish or abort ending it. Forge handlers feed it: attacks
 * counts landed hits toward hit-based triggers, damage starts and applies parry, lifetime removes
 * expired summons, and left and stopping drop cached state. summonAt builds summoned groups either
 * from a saved template or from a registered entity type plus its passenger stack, and discards
 * every member if any step fails.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import com.google.gson.JsonObject;
import com.garmera.hywrecruitmentmanager.combat.CombatRules;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.ai.HeldRangedWeapons;
import com.garmera.hywrecruitmentmanager.combat.ai.ProjectileWeapons;
import com.garmera.hywrecruitmentmanager.combat.compat.BetterCombatApi;
import com.garmera.hywrecruitmentmanager.combat.compat.HumanoidCombatSupport;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedBetterCombat;
import com.garmera.hywrecruitmentmanager.combat.features.CombatFeaturesRuntime;
import com.garmera.hywrecruitmentmanager.editor.TemplateStore;
import com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.SkillSpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplatePurpose;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.runtime.JockeySpawns;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.PreferredSpawnPlacement;
import com.garmera.hywrecruitmentmanager.editor.runtime.SummonAlignment;
import com.garmera.hywrecruitmentmanager.editor.runtime.TemplateSpawner;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.mage.PreviewClock;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;
import com.garmera.hywrecruitmentmanager.unit.SpawnDescendants;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.registry.HywAttributes;
import ydmsama.hundred_years_war.main.utils.BetterCombatIntegration;
import ydmsama.hundred_years_war.main.utils.WeaponTypeHelper;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class SkillRuntime {
    /**
     * Only SPIN, DASH, SLAM and PARRY keep per-kind cooldowns and hit counts; SUMMON is passed to
     * the animation call for the casting pose, and any other kind gets the 12-tick default in
     * duration.
     */
    public enum Kind { SPIN, DASH, SLAM, PARRY, SUMMON, BOW, TRIDENT, DROWNED_TRIDENT, BOW_FORWARD }

    /**
     * Tick at which a summoned mob is discarded by expire; a value of 0 or less, or no key at all,
     * means the mob does not expire.
     */
    public static final String EXPIRES = "hyw_recruitment_manager:ability_expires";
    /**
     * Shared ready tick; per-kind ready ticks are stored in a compound under this key plus
     * ":individual".
     */
    private static final String READY = "hyw_recruitment_manager:skill_ready";
    /**
     * Tick after which a new summon burst may start; kept apart from the melee skill cooldowns.
     */
    private static final String SUMMON_READY = "hyw_recruitment_manager:summon_ready";
    /**
     * Shared landed-hit counter used by summon triggers; per-kind counters live under this key
     * plus ":individual".
     */
    private static final String ATTACKS = "hyw_recruitment_manager:skill_attacks";
    /**
     * One summon rule's burst in progress: remaining starts at the rule's count and next is the
     * tick of its next spawn.
     */
    private static final class PendingSummon {
        final SkillSpec.Summon rule;
        int remaining;
        long next;
        PendingSummon(SkillSpec.Summon rule, long next) { this.rule = rule; remaining = rule.count(); this.next = next; }
    }

    /** Scheduled summon bursts and the active movement/parry state for every managed Mob. */
    private static final class State {
        /**
         * The running skill, or null when idle; most checks in this class treat null as "nothing
         * active".
         */
        Kind kind;
        /**
         * Kind of the last released skill, removed from the idle choices when more than one kind
         * is available so the same skill is not picked twice in a row.
         */
        Kind lastKind;
        long ready;
        long started;
        /**
         * Tick of the next spin damage pulse; set to Long.MAX_VALUE after a single spin's one hit.
         */
        long damageAt;
        long summonReady;
        /**
         * For dashes, the tick the current dash started; tickDash measures its 10-tick move and
         * 10-tick pause from here.
         */
        long phaseAt;
        /**
         * Starts at Long.MIN_VALUE so tickOnce runs a fresh state on its first call.
         */
        long lastTick = Long.MIN_VALUE;
        /**
         * Last tick dash contact damage was applied, so several calls within one tick deal damage
         * once.
         */
        long dashDamageAt = Long.MIN_VALUE;
        int attacks;
        /**
         * Dashes performed in this activation; tickDash ends the skill after the third.
         */
        int dashNumber;
        int preparationTicks;
        /**
         * Stored as a UUID and resolved through the level each tick, so a target that leaves the
         * level ends the skill.
         */
        UUID target;
        final Map<Kind, Integer> hitsKinds = new EnumMap<>(Kind.class);
        final Map<Kind, Long> readyKinds = new EnumMap<>(Kind.class);
        /**
         * Normalized dash heading chosen by startDash; zero until the first dash.
         */
        Vec3 direction = Vec3.f_82478_;
        /**
         * Facing when the skill began; tickSlam spins the carrier relative to it.
         */
        float initialYaw;
        /**
         * Set at the end of preparation; after this the wind-up can no longer be cancelled by a
         * lost opportunity.
         */
        boolean released;
        boolean wasAggressive;
        boolean spinLeaping;
        /**
         * Marks a spin that began with a gap-closing leap; such a spin skips the opportunity check
         * and the backwards hop after its hit.
         */
        boolean fromLeap;
        boolean slamReleased;
        /**
         * Tick on which a released slam deals its impact, one tick after the dismount.
         */
        long slamImpactAt;
        /**
         * The exact rule that started the running skill, kept so template edits mid-skill do not
         * change it.
         */
        SkillSpec activation;
        SkillNetwork.Animation animation;
        final List<PendingSummon> summons = new ArrayList<>();
        /**
         * Loads the persisted schedule: kinds with no individual entry fall back to the shared
         * ready tick or shared hit count, and counters are clamped to 0..100, so a stored 250
         * reads back as 100.
         */
        State(Mob mob) {
            ready = mob.getPersistentData().m_128454_(READY);
            var times = mob.getPersistentData().m_128469_(READY + ":individual");
            for (Kind k : new Kind[]{Kind.SPIN, Kind.DASH, Kind.SLAM, Kind.PARRY})
                readyKinds.put(k, times.m_128441_(k.name()) ? times.m_128454_(k.name()) : ready);
            summonReady = mob.getPersistentData().m_128454_(SUMMON_READY);
            attacks = Mth.m_14045_(mob.getPersistentData().m_128451_(ATTACKS), 0, 100);
            var hits = mob.getPersistentData().m_128469_(ATTACKS + ":individual");
            for (Kind k : new Kind[]{Kind.SPIN, Kind.DASH, Kind.SLAM, Kind.PARRY})
                hitsKinds.put(k, hits.m_128441_(k.name()) ? Mth.m_14045_(hits.m_128451_(k.name()), 0, 100) : attacks);
        }
    }

    /**
     * Weak keys let unloaded mobs be collected without explicit removal; the synchronized wrapper
     * guards concurrent access to the map itself.
     */
    private static final Map<Mob, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Summon depth: each summoned member stores its source's value plus one, and summonAt refuses
     * sources at 8 or more.
     */
    public static final String GENERATION = "hyw_recruitment_manager:ability_summon_generation";

    private SkillRuntime() {}

    /** Shortens every pending cooldown by the given fraction of its remaining time. */
    public static void reduceCooldowns(Mob mob, double fraction) {
        // Unconfigured mobs have no schedule to shorten, so no state is created for them.
        if (!configured(mob)) return;
        State state = state(mob);
        long now = PreviewClock.now(mob);
        // The fraction is clamped to 0..1 and keep is the share left: fraction 0.25 with 40 ticks
        // remaining gives now + ceil(40 * 0.75) = now + 30; a deadline already past becomes now.
        double keep = 1.0 - Math.max(0.0, Math.min(1.0, fraction));
        state.readyKinds.replaceAll((_kind, deadline) -> now
                + (long) Math.ceil(Math.max(0, deadline - now) * keep));
        state.ready = now + (long) Math.ceil(Math.max(0, state.ready - now) * keep);
        state.summonReady = now + (long) Math.ceil(Math.max(0, state.summonReady - now) * keep);
        save(mob, state);
    }

    /**
     * True when any melee skill or point attack is enabled, or when beastmaster mode has at least
     * one summon rule; && binds before ||, so summons alone need both conditions.
     */
    public static boolean configured(Mob mob) {
        SkillSpec s = NativeTemplateSettings.skills(mob);
        return s.spin() || s.dash() || s.parry() || s.slam() || s.pointAttack()
                || s.beastmasterEnabled() && !s.summons().isEmpty();
    }
    public static boolean active(Mob mob) { State s = STATES.get(mob); return s != null && s.kind != null; }
    /**
     * Parry lets the mob keep walking, so only the other kinds lock movement and, through
     * blocksNormalAttack, normal attacks.
     */
    public static boolean locksMovement(Mob mob) {
        State s = STATES.get(mob); return s != null && s.kind != null && s.kind != Kind.PARRY;
    }
    public static boolean blocksNormalAttack(Mob mob) { return locksMovement(mob); }
    /**
     * True during a spin leap, or after release for dashes, slams and single (non-continuous)
     * spins, whose velocity this class sets itself.
     */
    public static boolean ownsMotion(Mob mob) {
        State s = STATES.get(mob);
        return s != null && (s.spinLeaping || s.released
                && (s.kind == Kind.DASH || s.kind == Kind.SLAM || s.kind == Kind.SPIN && !s.activation.continuousSpin()));
    }
    /**
     * A rider is carried only while its vehicle is running a slam whose stored target is that
     * rider.
     */
    public static boolean carries(Entity rider, Entity vehicle) {
        if (rider == null || !(vehicle instanceof Mob mob)) return false;
        State s = STATES.get(mob);
        return s != null && s.kind == Kind.SLAM && rider.m_20148_().equals(s.target);
    }
    public static boolean carried(Entity entity) { return entity.m_20202_() != null && carries(entity, entity.m_20202_()); }

    /** Holds a carried slam target in front of its carrier. */
    public static boolean positionPassenger(Mob carrier, Entity passenger, Entity.MoveFunction move) {
        if (!carried(passenger)) return false;
        Vec3 forward = Vec3.m_82498_(0, carrier.m_146908_());
        move.m_20372_(passenger, carrier.m_20185_() + forward.f_82479_ * 0.82,
                carrier.m_20186_() + 1.55 - passenger.m_20206_() * 0.5, carrier.m_20189_() + forward.f_82481_ * 0.82);
        return true;
    }
    public static SkillNetwork.Animation animation(Mob mob) {
        State s = STATES.get(mob); return s == null || s.kind == null ? null : s.animation;
    }

    private static void finish(Mob mob, State state) {
        // A slam that ends while the target still rides the slammer dismounts it, moves it to a
        // free spot beside the slammer and resets its fall distance.
        if (state.kind == Kind.SLAM && state.target != null
                && mob.m_9236_() instanceof ServerLevel level
                && level.m_8791_(state.target) instanceof LivingEntity target
                && target.m_20202_() == mob) {
            target.m_8127_();
            releasePosition(mob, target);
            target.f_19789_ = 0;
        }
        if (state.animation != null) SkillNetwork.stop(mob, state.animation);
        // Only restores the flag saved by begin when a skill was actually running, so repeated
        // finish calls on an idle state leave the mob's flag alone.
        if (state.kind != null) mob.m_21561_(state.wasAggressive);
        // Cooldowns, hit counters and pending summons are kept; only the running-skill fields are
        // cleared.
        state.kind = null;
        state.activation = null;
        state.animation = null;
        state.spinLeaping = false;
    }
    /**
     * Ends any running skill before dropping the cached state, so the mob's stored flag and
     * animations are restored first.
     */
    private static void clearState(Mob mob) {
        State previous = STATES.get(mob);
        if (previous != null) finish(mob, previous);
        STATES.remove(mob);
    }

    /**
     * Lazily creates the state from persisted data the first time a mob needs it.
     */
    private static State state(Mob mob) { return STATES.computeIfAbsent(mob, State::new); }

    private static int preparation(SkillSpec s) {
        // A zero preparation skips the conversion and yields no wind-up at all.
        return s.preparationSeconds() == 0 ? 0 : AbilitySpec.secondsToTicks(s.preparationSeconds());
    }
    /** Length of the active phase after preparation; the cooldown follows it. */
    public static int duration(Kind kind, SkillSpec s) {
        return switch (kind) {
            case SPIN -> AbilitySpec.secondsToTicks(s.spinSeconds());
            case DASH, SLAM, PARRY -> AbilitySpec.secondsToTicks(s.settings(kind.name()).duration());
            default -> 12;
        };
    }

    /** Active abilities keep the exact rule that started them. */
    public static SkillSpec effective(Mob mob, Kind kind) {
        // Falls back to the template's current rule for the kind when the kind is not the one
        // running or no activation was recorded.
        State s = STATES.get(mob);
        return s != null && s.kind == kind && s.activation != null ? s.activation
                : NativeTemplateSettings.skills(mob).forKind(kind.name());
    }

    /** 1 for a continuous spin, 0 otherwise. */
    public static int spinStyle(SkillSpec s) { return s.continuousSpin() ? 1 : 0; }
    private static boolean trigger(State state, SkillSpec s, Kind kind) {
        // Cooldown triggers fire as soon as the cooldown expires; hit triggers also need the
        // kind's own landed-hit count, 0 if missing, to reach attacksBeforeSkill.
        return s.trigger() == SkillSpec.Trigger.COOLDOWN
                || state.hitsKinds.getOrDefault(kind, 0) >= s.attacksBeforeSkill();
    }
    private static boolean trigger(State state, SkillSpec s) {
        // Variant on the shared counter, used for summon bursts.
        return s.trigger() == SkillSpec.Trigger.COOLDOWN || state.attacks >= s.attacksBeforeSkill();
    }

    /**
     * Writes every schedule field back to persistent data; callers save after each change so a
     * reloaded or replaced mob resumes the same cooldowns and counts.
     */
    private static void save(Mob mob, State state) {
        var readyTimes = new CompoundTag();
        state.readyKinds.forEach((kind, time) -> readyTimes.m_128356_(kind.name(), time));
        mob.getPersistentData().m_128365_(READY + ":individual", readyTimes);
        mob.getPersistentData().m_128356_(READY, state.ready);
        mob.getPersistentData().m_128356_(SUMMON_READY, state.summonReady);
        mob.getPersistentData().m_128405_(ATTACKS, state.attacks);
        var hits = new CompoundTag();
        state.hitsKinds.forEach((kind, count) -> hits.m_128405_(kind.name(), count));
        mob.getPersistentData().m_128365_(ATTACKS + ":individual", hits);
    }

    /** Carries the persisted skill schedule over to a replacement mob. */
    public static void copyState(Mob previous, Mob replacement) {
        // Flushes any cached state first so the keys read below reflect the live schedule.
        State state = STATES.get(previous);
        if (state != null) save(previous, state);
        for (String key : new String[]{EXPIRES,
                READY, READY + ":individual", SUMMON_READY, ATTACKS, ATTACKS + ":individual"})
            if (previous.getPersistentData().m_128441_(key))
                replacement.getPersistentData().m_128365_(key, previous.getPersistentData().m_128423_(key).m_6426_());
        // Drops any cached state for the replacement so the next state() call reloads it from the
        // keys just written.
        STATES.remove(replacement);
    }
    private static boolean opportunity(Mob mob, LivingEntity target, SkillSpec s) {
        // Range is compared on squared distance, so a triggerRange of 4 accepts targets up to 16
        // squared blocks away; the target must also be a visible enemy and the mob in offensive
        // policy.
        return target != null && AbilitySafety.offensive(mob) && AbilitySafety.enemy(mob, target)
                && mob.m_20280_(target) <= s.triggerRange() * s.triggerRange() && mob.m_21574_().m_148306_(target);
    }

    private static void begin(Mob mob, LivingEntity target, Kind kind, SkillSpec s, State state, long now) {
        // Ongoing managed attack handling is closed before the skill takes over.
        ManagedBetterCombat.close(mob);
        // Cancel any melee attack already in progress.
        if (mob instanceof BaseCombatEntity unit) BetterCombatIntegration.cancelCurrentAttack(unit);
        // Starting a melee skill must leave melee targeting in control for its
        // whole lifetime. The previous passive value is restored afterwards.
        state.wasAggressive = mob.m_5912_();
        mob.m_21561_(true);
        state.kind = kind;
        state.target = target.m_20148_();
        state.started = now;
        state.activation = s;
        state.released = false;
        state.preparationTicks = preparation(s);
        state.spinLeaping = false;
        state.fromLeap = false;
        state.slamReleased = false;
        state.initialYaw = mob.m_146908_();
        // Gap-closing is part of the spin startup, not a movement behavior
        // that can later occur mid-skill. Once spinning begins, the base stays planted.
        if (kind == Kind.SPIN && !s.continuousSpin() && mob.m_20280_(target) > 6.0025
                && mob.m_20096_() && mayMove(mob)) {
            // A blocked leap puts the skill on a 10-tick retry instead of spinning in place.
            if (!leap(mob, target.m_20182_().m_82546_(mob.m_20182_()),
                    1.18 * s.settings("SPIN").speedMultiplier(), 0.35)) { abort(mob, state, now); return; }
            // The leap's airtime replaces the preparation phase.
            state.spinLeaping = true;
            state.fromLeap = true;
            // Eighteen ticks matches the latest landing time tick allows before starting the spin.
            state.preparationTicks = 18;
        }
        // End of the wind-up; dashes later reuse phaseAt as their own phase start.
        state.phaseAt = now + state.preparationTicks;
        state.dashNumber = 0;
        state.direction = Vec3.f_82478_;
        // A single spin hits 5 ticks after preparation; a continuous spin waits one damage
        // interval first; other kinds set it to the phase start.
        state.damageAt = state.phaseAt + (kind == Kind.SPIN
                ? (s.continuousSpin() ? AbilitySpec.secondsToTicks(s.damageIntervalSeconds()) : 5) : 0);
        // Starting a kind resets only that kind's hit count; the other kinds keep counting toward
        // their triggers.
        state.hitsKinds.put(kind, 0);
        // The cooldown runs after preparation and the active phase: prep 10, duration 40 and a
        // 5-second cooldown (100 ticks) give ready = now + 150, written to both the shared and the
        // per-kind deadline.
        state.ready = now + state.preparationTicks + duration(kind, s)
                + AbilitySpec.secondsToTicks(s.cooldownSeconds());
        state.readyKinds.put(kind, state.ready);
        save(mob, state);
        // The preparation is passed in seconds, so 18 ticks of leap airtime becomes 0.9.
        state.animation = SkillNetwork.animate(mob, kind, state.preparationTicks / 20.0, s.spinSeconds());
    }

    /** Keeps a rejected activation from retrying on every tick. */
    private static void abort(Mob mob, State state, long now) {
        Kind kind = state.kind;
        finish(mob, state);
        // Both the shared and the per-kind deadline become now + 10, so the rejected kind retries
        // after ten ticks.
        state.ready = now + 10;
        if (kind != null) state.readyKinds.put(kind, now + 10);
        save(mob, state);
    }

    private static boolean mayMove(Mob mob) {
        // Movement is refused while combat movement is locked, the spawn_hold flag is set, a hold
        // order or formation hold applies, or the first entity check fails.
        return !mob.m_20159_() && !CombatService.locksCombatMovement(mob)
                && !mob.getPersistentData().m_128471_("hyw_recruitment_manager:spawn_hold")
                && !MovementService.hasHoldOrder(mob) && !MovementService.isHoldingFormation(mob);
    }
    private static boolean canSlam(Mob mob, LivingEntity target) {
        if (!mayMove(mob) || mob.m_20160_() || target == null || target.m_20159_()) return false;
        // Target size limits scale with the slammer's own size.
        double widthHull = Math.max(1.0, mob.m_20205_() / 0.6);
        double heightHull = Math.max(1.0, mob.m_20206_() / 1.95);
        if (target.m_20205_() > 1.05 * widthHull || target.m_20206_() > 2.4 * heightHull) return false;
        SkillSpec s = effective(mob, Kind.SLAM);
        // The target must be within reach and the slammer needs headroom to rise.
        return mob.m_20191_().m_82400_(s.settings("SLAM").hitRadius()).m_82381_(target.m_20191_())
                && mob.m_9236_().m_45756_(mob, mob.m_20191_().m_82386_(0, 0.85, 0));
    }

    public static void tickOnce(Mob mob) {
        State state = STATES.get(mob);
        // Runs tick at most once per clock value, so several callers within the same tick do not
        // advance the skill twice.
        if (state == null || state.lastTick != PreviewClock.now(mob)) tick(mob);
    }

    public static void tick(Mob mob) {
        // A paused preview freezes every skill phase.
        if (MagePreviewService.paused(mob)) return;
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        if (!mob.m_6084_()) { clearState(mob); return; }
        // An expired summon is discarded here and nothing else runs for it.
        if (expire(mob)) return;
        // Unconfigured, silenced or otherwise disabled mobs lose their running skill and cached
        // state.
        if (!configured(mob) || mob.m_21525_() || CombatFeaturesRuntime.silenced(mob)) { clearState(mob); return; }
        SkillSpec spec = NativeTemplateSettings.skills(mob);
        State state = state(mob);
        long now = PreviewClock.now(mob);
        state.lastTick = now;
        // While a skill runs and no summons are configured the current target is not looked up;
        // the skill's stored target replaces it further down.
        LivingEntity target = state.kind == null || spec.beastmasterEnabled() && !spec.summons().isEmpty() ? CombatService.currentTarget(mob) : null;
        boolean opportunity = opportunity(mob, target, spec);

        // Leaving offensive policy cancels the running skill and any
        // already-scheduled summons.
        if (!AbilitySafety.offensive(mob)) { finish(mob, state); state.summons.clear(); return; }
        // Without an opportunity or beastmaster mode, unfired summons are dropped; the burst's
        // cooldown was already charged when it was scheduled.
        if (!opportunity || !spec.beastmasterEnabled()) state.summons.clear();

        // The casting pose plays before the first summon; the complete
        // multi-rule burst consumes one cooldown.
        if (opportunity && spec.beastmasterEnabled() && state.summons.isEmpty() && !spec.summons().isEmpty()
                && now >= state.summonReady && trigger(state, spec)) {
            for (SkillSpec.Summon rule : spec.summons())
                state.summons.add(new PendingSummon(rule, now + preparation(spec)));
            // The cooldown starts after the longest rule's spawns: rules of count 3 at 2-second
            // (40-tick) intervals and count 1 give a burst of 80 ticks, so summonReady = now +
            // prep + 80 + cooldown.
            long burst = spec.summons().stream().mapToLong(rule -> (long) (rule.count() - 1)
                    * AbilitySpec.secondsToTicks(rule.intervalSeconds())).max().orElse(0);
            state.summonReady = now + preparation(spec) + burst + AbilitySpec.secondsToTicks(spec.cooldownSeconds());
            if (spec.summonAnimation() && HumanoidCombatSupport.eligible(mob))
                SkillNetwork.animate(mob, Kind.SUMMON, spec.preparationSeconds(), 0.6);
            // Only the shared counter resets; the per-kind melee counters keep counting.
            state.attacks = 0;
            save(mob, state);
        }
        Iterator<PendingSummon> pending = state.summons.iterator();
        while (pending.hasNext()) {
            PendingSummon burst = pending.next();
            if (now < burst.next) continue;
            // A failed summon ends that rule's burst at once instead of retrying it on later
            // ticks.
            if (!summon(mob, burst.rule, target)) burst.remaining = 0; else burst.remaining--;
            if (burst.remaining <= 0) { pending.remove(); continue; }
            burst.next = now + AbilitySpec.secondsToTicks(burst.rule.intervalSeconds());
        }

        if (state.kind != null) {
            SkillSpec running = state.activation;
            // The stored target counts only while it is still a living enemy in this level.
            LivingEntity original = level.m_8791_(state.target) instanceof LivingEntity candidate
                    && AbilitySafety.enemy(mob, candidate) ? candidate : null;
            // The skill ends when its rule is gone, the mob loses eligibility or its equipment,
            // or, for any kind but spin, the target is lost.
            if (running == null || !HumanoidCombatSupport.eligible(mob) || !skillEquipment(mob, state.kind)
                    || state.kind != Kind.SPIN && original == null) {
                finish(mob, state); return;
            }
            target = original;
            long elapsed = now - state.started;
            int prep = state.preparationTicks;
            // During the leap the mob's navigation and input are stopped so the launch velocity
            // carries it.
            if (state.spinLeaping) {
                mob.m_21573_().m_26573_();
                mob.m_21564_(0);
                mob.m_21570_(0);
                // Authority may revoke movement after the jump starts; do not
                // transition such a detached unit into a grounded spin.
                if (!mayMove(mob)) { abort(mob, state, now); return; }
                // The spin begins once the leap has landed after at least ten
                // ticks, or after eighteen ticks at the latest.
                if (mob.m_20096_() && elapsed >= 10 || elapsed >= 18) {
                    state.spinLeaping = false;
                    state.preparationTicks = 0;
                    state.started = now;
                    // The first spin hit lands five ticks after arrival.
                    state.damageAt = now + 5;
                    // Restart the spin animation from the landing.
                    if (state.animation != null) SkillNetwork.stop(mob, state.animation);
                    state.animation = null;
                    state.animation = SkillNetwork.animate(mob, Kind.SPIN, 0, running.spinSeconds());
                    elapsed = 0;
                    prep = 0;
                } else return;
            }
            // Cancel only while wind-up can still be interrupted. An already
            // released attack belongs to its authored duration and recovery.
            if (!state.released && state.kind != Kind.PARRY && (!state.fromLeap
                    && !opportunity(mob, target, running)
                    || state.kind == Kind.SLAM && !canSlam(mob, target)
                    || state.kind == Kind.DASH && !mayMove(mob))) { abort(mob, state, now); return; }
            // Reasserted every tick so other systems cannot switch the mob out of melee targeting
            // mid-skill.
            mob.m_21561_(true);
            // Parry deliberately keeps ordinary movement independent.
            if (state.kind != Kind.PARRY) {
                mob.m_21573_().m_26573_();
                mob.m_21564_(0);
                mob.m_21570_(0);
            }
            // Spin and slam control their own facing.
            if (target != null && state.kind != Kind.SPIN && state.kind != Kind.SLAM)
                mob.m_21563_().m_24960_(target, 30, 30);
            // Still winding up: the mob is held and turned, but nothing is released yet.
            if (elapsed < prep) return;
            // The active phase is over once prep plus the kind's duration has elapsed.
            if (elapsed >= prep + duration(state.kind, running)) { finish(mob, state); return; }

            if (!state.released) {
                state.released = true;
                state.lastKind = state.kind;
                // Dash and Slam authorize their real movement exactly at release.
                if (state.kind == Kind.DASH && !startDash(mob, target, state, now)) { abort(mob, state, now); return; }
                if (state.kind == Kind.SLAM) {
                    // The target must still fit the slam rules and accept the slammer as its
                    // vehicle before the slammer is launched upwards at 0.85 times the speed
                    // multiplier.
                    if (!canSlam(mob, target) || !target.m_7998_(mob, true)) { abort(mob, state, now); return; }
                    mob.m_20256_(mob.m_20184_().m_82542_(1, 0, 1)
                            .m_82520_(0, 0.85 * running.settings("SLAM").speedMultiplier(), 0));
                    mob.f_19864_ = true;
                }
            }

            if (state.kind == Kind.DASH) tickDash(mob, state, now);
            else if (state.kind == Kind.SLAM) tickSlam(mob, target, state, elapsed - prep);
            else if (state.kind == Kind.SPIN) {
                // Particles are shown on every active spin tick; damage pulses only when damageAt
                // is reached.
                spinParticles(level, mob, running);
                if (now >= state.damageAt) {
                    double radius = running.settings("SPIN").hitRadius();
                    // The target is always included; anyone else only when the
                    // automatic combat rules allow it.
                    for (LivingEntity entity : level.m_45976_(LivingEntity.class,
                            mob.m_20191_().m_82400_(radius))) {
                        if (entity == target || CombatRules.automatic(mob, entity, CombatService.stance(mob)))
                            skillHit(mob, entity, running.settings("SPIN").damageMultiplier());
                    }
                    // A single spin hits once, because Long.MAX_VALUE is never reached; a
                    // continuous spin schedules its next pulse one interval later.
                    state.damageAt = running.continuousSpin()
                            ? now + AbilitySpec.secondsToTicks(running.damageIntervalSeconds()) : Long.MAX_VALUE;
                    // A single spin that started in reach hops back away from its target.
                    if (!running.continuousSpin() && !state.fromLeap && target != null && mayMove(mob))
                        leap(mob, mob.m_20182_().m_82546_(target.m_20182_()),
                                0.95 * running.settings("SPIN").speedMultiplier(), 0.35);
                }
            }
        } else if (spec.spin() || spec.dash() || spec.slam()) {
            // Idle selection: only a living enemy target is considered, and the mob must pass the
            // eligibility and spin equipment checks.
            if (target == null || !AbilitySafety.enemy(mob, target)) return;
            if (!HumanoidCombatSupport.eligible(mob) || !skillEquipment(mob, Kind.SPIN)) return;
            List<Kind> choices = new ArrayList<>();
            // Spin is offered for continuous spins, for targets within 2.45 blocks, or for
            // grounded mobs that may move and are within 9 blocks (81 squared), which begin will
            // close by leaping.
            if (spec.spin() && (spec.forKind("SPIN").continuousSpin() || mob.m_20280_(target) <= 6.0025
                    || mayMove(mob) && mob.m_20096_() && mob.m_20280_(target) <= 81.0))
                choices.add(Kind.SPIN);
            if (spec.dash() && mayMove(mob)) choices.add(Kind.DASH);
            if (spec.slam() && canSlam(mob, target)) choices.add(Kind.SLAM);
            LivingEntity candidateTarget = target;
            // Each candidate is checked with its own kind's rule: its per-kind cooldown, its
            // trigger and its own trigger range.
            choices.removeIf(kind -> now < state.readyKinds.getOrDefault(kind, 0L)
                    || !trigger(state, spec.forKind(kind.name()), kind)
                    || !opportunity(mob, candidateTarget, spec.forKind(kind.name())));
            if (choices.size() > 1) choices.remove(state.lastKind);
            if (choices.isEmpty()) return;
            // Among the remaining kinds one is picked uniformly at random with the mob's random
            // source.
            Kind selected = choices.get(mob.m_217043_().m_188503_(choices.size()));
            begin(mob, target, selected, spec.forKind(selected.name()), state, now);
        }
    }

    private static boolean leap(Mob mob, Vec3 direction, double speed, double lift) {
        if (!(mob.m_9236_() instanceof ServerLevel level) || !mayMove(mob)) return false;
        // The direction is flattened; when it is near zero, as with a target directly above, the
        // mob's own facing is used instead.
        direction = direction.m_82542_(1, 0, 1).m_82541_();
        if (direction.m_82556_() < 1.0E-4) direction = Vec3.m_82498_(0, mob.m_146908_());
        // The launch is direction times speed plus a fixed upward lift; the mob's box swept along
        // this step must be loaded and free of collisions.
        Vec3 step = direction.m_82490_(speed).m_82520_(0, lift, 0);
        AABB sweep = mob.m_20191_().m_82369_(step);
        // Unloaded chunks count as blocked; the landing point must also have ground.
        if (!loaded(level, sweep) || !level.m_45756_(mob, sweep)) return false;
        // Ground is required under a box moved 1.5 blocks ahead and lowered by 0.25, so the leap
        // does not go off a ledge.
        AABB landing = mob.m_20191_().m_82383_(direction.m_82490_(1.5));
        if (!level.m_186434_(mob, landing.m_82386_(0, -0.25, 0)).iterator().hasNext()) return false;
        mob.m_20256_(step);
        mob.f_19864_ = true;
        return true;
    }
    private static boolean startDash(Mob mob, LivingEntity target, State state, long now) {
        if (target == null || !mayMove(mob)) return false;
        // The heading runs between the two boxes' centers and keeps its vertical part, so a dash
        // can slope up or down toward the target.
        Vec3 direction = target.m_20191_().m_82399_()
                .m_82546_(mob.m_20191_().m_82399_()).m_82541_();
        if (direction.m_82556_() < 1.0E-4) direction = Vec3.m_82498_(0, mob.m_146908_());
        AABB sweep = dashBounds(mob, direction.m_82490_(1.25
                * state.activation.settings("DASH").speedMultiplier()));
        if (!(mob.m_9236_() instanceof ServerLevel level) || !loaded(level, sweep) || !level.m_45756_(mob, sweep))
            return false;
        // Each successful start resets the dash phase and counts toward the three-dash limit.
        state.direction = direction; state.phaseAt = now; state.dashNumber++;
        mob.m_5496_(SoundEvents.f_12518_, 0.9f, 1.1f);
        return true;
    }
    private static void tickDash(Mob mob, State state, long now) {
        ServerLevel level = (ServerLevel) mob.m_9236_();
        long phase = now - state.phaseAt;
        // Each dash moves for ticks 0..9 of its phase, stops horizontally for ticks 10..19, then
        // at tick 20 either ends after the third dash or retargets.
        if (phase >= 10) {
            mob.m_20256_(mob.m_20184_().m_82542_(0, 1, 0));
            if (phase < 20) return;
            if (state.dashNumber >= 3) { finish(mob, state); return; }
            // The next dash aims at a random visible enemy within 12 blocks; with none, or a
            // blocked path, the skill aborts.
            List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, mob.m_20191_().m_82400_(12),
                    other -> AbilitySafety.enemy(mob, other) && mob.m_21574_().m_148306_(other));
            if (nearby.isEmpty() || !startDash(mob, nearby.get(mob.m_217043_().m_188503_(nearby.size())), state, now)) {
                abort(mob, state, now);
                return;
            }
        }
        // Reached on moving ticks and right after a retarget; the dash travels 1.25 blocks per
        // tick times the speed multiplier.
        Vec3 motion = state.direction.m_82490_(1.25 * state.activation.settings("DASH").speedMultiplier());
        AABB sweep = dashBounds(mob, motion);
        if (mayMove(mob) && loaded(level, sweep) && level.m_45756_(mob, sweep)) {
            mob.m_20256_(motion);
            mob.f_19864_ = true;
            // Yaw from the heading: a heading of (0, 0, 1) gives 0 degrees and (-1, 0, 0) gives
            // 90.
            float yaw = (float) (Math.atan2(-state.direction.f_82479_, state.direction.f_82481_) * 180 / Math.PI);
            mob.m_146922_(yaw);
            mob.f_20883_ = yaw;
            mob.f_20885_ = yaw;
            mob.m_146926_((float) (-Math.atan2(state.direction.f_82480_,
                    state.direction.m_165924_()) * 180 / Math.PI));
            level.m_8767_(ParticleTypes.f_123796_, mob.m_20185_(), mob.m_20186_() + 0.4,
                    mob.m_20189_(), 4, 0.2, 0.05, 0.2, 0);
            if (state.dashDamageAt == now) return;
            state.dashDamageAt = now;
            // Contact damage is applied at most once per tick.
            for (LivingEntity entity : level.m_45976_(LivingEntity.class,
                    mob.m_20191_().m_82400_(state.activation.settings("DASH").hitRadius()))) {
                if (!AbilitySafety.enemy(mob, entity) || !mob.m_21574_().m_148306_(entity)) continue;
                skillHit(mob, entity, state.activation.settings("DASH").damageMultiplier());
                entity.m_147240_(0.35, mob.m_20185_() - entity.m_20185_(),
                        mob.m_20189_() - entity.m_20189_());
            }
        } else finish(mob, state);
    }
    private static net.minecraft.world.phys.AABB dashBounds(Mob mob, Vec3 motion) {
        // When grounded, downward motion is ignored for the sweep so the floor under the mob does
        // not count as an obstacle.
        Vec3 clearance = mob.m_20096_() && motion.f_82480_ < 0
                ? new Vec3(motion.f_82479_, 0, motion.f_82481_) : motion;
        return mob.m_20191_().m_82369_(clearance);
    }

    /** One grab-and-slam sequence: rise with the caught target, release, then strike. */
    private static void tickSlam(Mob mob, LivingEntity target, State state, long age) {
        if (target == null) { finish(mob, state); return; }
        // The carrier turns 22 degrees per tick of active age, so after 10 ticks it faces
        // initialYaw + 220.
        float yaw = state.initialYaw + 22L * age;
        // After release only the delayed impact remains: one hit, a throw of 1.25 horizontal plus
        // 0.35 up away from the slammer, and knockback.
        if (state.slamReleased) {
            if (PreviewClock.now(mob) < state.slamImpactAt) return;
            skillHit(mob, target, state.activation.settings("SLAM").damageMultiplier());
            Vec3 away = target.m_20182_().m_82546_(mob.m_20182_())
                    .m_82542_(1, 0, 1).m_82541_();
            if (away.m_82556_() < 1.0E-4) away = Vec3.m_82498_(0, yaw);
            target.m_20256_(away.m_82490_(1.25).m_82520_(0, 0.35, 0));
            target.m_147240_(1.65, mob.m_20185_() - target.m_20185_(), mob.m_20189_() - target.m_20189_());
            target.f_19864_ = true;
            ((ServerLevel) mob.m_9236_()).m_8767_(ParticleTypes.f_123813_, mob.m_20185_(),
                    mob.m_20186_() + 0.2, mob.m_20189_(), 1, 0.15, 0, 0.15, 0);
            finish(mob, state);
            return;
        }
        // The slam ends early if the target is no longer riding the slammer.
        if (target.m_20202_() != mob) { finish(mob, state); return; }
        mob.m_146922_(yaw); mob.f_20883_ = yaw; mob.f_20885_ = yaw;
        Vec3 forward = Vec3.m_82498_(0, yaw);
        target.m_6034_(mob.m_20185_() + forward.f_82479_ * 0.82,
                mob.m_20186_() + 1.55 - target.m_20206_() * 0.5,
                mob.m_20189_() + forward.f_82481_ * 0.82);
        target.m_146922_(yaw + 180f); target.m_146926_(0);
        target.f_20883_ = target.f_20885_ = yaw + 180f;
        target.f_19789_ = 0;
        // Use generous, time-sampled vertical impulses. Collision clamps the
        // ascent against the ceiling; landing is treated as an impact.
        Vec3 mobMotion = mob.m_20184_();
        // For the first 24 ticks the slammer rises at least 0.15 per tick with horizontal drift
        // damped by 0.75; afterwards it drives down at 1.05.
        mob.m_20256_(age < 24
                ? new Vec3(mobMotion.f_82479_ * 0.75, Math.max(mobMotion.f_82480_, 0.15), mobMotion.f_82481_ * 0.75)
                : new Vec3(mobMotion.f_82479_ * 0.6, -1.05, mobMotion.f_82481_ * 0.6));
        mob.f_19864_ = true;
        // The target is released on landing after tick 16, or at tick 61 at the latest even while
        // airborne.
        if (mob.m_20096_() && age > 16 || age >= 61) {
            target.m_8127_();
            releasePosition(mob, target);
            target.f_19789_ = 0;
            // The impact lands one tick after the target is dismounted.
            state.slamReleased = true;
            state.slamImpactAt = PreviewClock.now(mob) + 1;
            mob.f_19789_ = 0;
            // Motion is zeroed on the ground, or reduced to a slight fall in the air, so the
            // slammer stops after the impact.
            mob.m_20256_(mob.m_20096_() ? Vec3.f_82478_ : new Vec3(0, -0.08, 0));
        }
    }

    private static void releasePosition(Mob mob, LivingEntity target) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        Vec3 forward = Vec3.m_82498_(0, mob.m_146908_());
        // Tries eight spots 45 degrees apart, starting straight ahead, 0.95 blocks out and 0.15
        // up; the first free and loaded one wins, and if none fits the target stays where the
        // dismount left it.
        for (int i = 0; i < 8; i++) {
            Vec3 place = mob.m_20182_()
                    .m_82549_(forward.m_82524_(i * (float) Math.PI / 4).m_82490_(0.95))
                    .m_82520_(0, 0.15, 0);
            AABB box = target.m_20191_().m_82383_(place.m_82546_(target.m_20182_()));
            if (!loaded(level, box) || !level.m_45756_(target, box)) continue;
            target.m_146884_(place);
            return;
        }
    }

    private static void spinParticles(ServerLevel level, Mob mob, SkillSpec spec) {
        double radius = spec.settings("SPIN").hitRadius();
        int count = spec.continuousSpin() ? 1 : 3;
        for (int i = 0; i < count; i++) {
            double angle = mob.m_217043_().m_188500_() * Math.PI * 2;
            // Taking the square root of the random radius spreads the particles evenly over the
            // disc rather than clustering them at the center.
            double distance = Math.sqrt(mob.m_217043_().m_188500_()) * radius;
            level.m_8767_(ParticleTypes.f_123766_, mob.m_20185_() + Math.cos(angle) * distance,
                    mob.m_20186_() + (spec.continuousSpin() ? 1.0 : 0.9),
                    mob.m_20189_() + Math.sin(angle) * distance,
                    1, 0.05, 0.02, 0.05, 0);
        }
    }

    /** Skills need a real melee weapon, not an empty hand or a ranged weapon. */
    private static boolean meleeWeapon(Mob mob) {
        ItemStack held = mob.m_21205_();
        if (held.m_41619_() || held.m_41720_() instanceof ProjectileWeaponItem
                || ProjectileWeapons.held(mob) != null || WeaponTypeHelper.isBowLikeWeapon(held)
                || WeaponTypeHelper.isCrossbowLikeWeapon(held)) return false;
        // A ranged weapon recognized in either hand disqualifies the mob, even when the main hand
        // holds a melee item.
        for (InteractionHand hand : InteractionHand.values())
            if (HeldRangedWeapons.recognizes(mob, mob.m_21120_(hand))) return false;
        return held.m_41720_() instanceof TieredItem || WeaponTypeHelper.isSwordLikeWeapon(held)
                || WeaponTypeHelper.isAxeLikeWeapon(held) || WeaponTypeHelper.isLanceLikeWeapon(held)
                || WeaponTypeHelper.isPikeLikeWeapon(held) || BetterCombatApi.metadata(mob, held) != null;
    }

    /** Skills other than parry may also be used empty-handed. */
    private static boolean skillEquipment(Mob mob, Kind kind) {
        // Parsed as (not parry and empty main hand) or meleeWeapon, so parry is the one kind that
        // always needs a weapon.
        return kind != Kind.PARRY && mob.m_21205_().m_41619_() || meleeWeapon(mob);
    }

    private static void hit(Mob source, LivingEntity target, double multiplier) {
        if (!AbilitySafety.enemy(source, target) || !source.m_21574_().m_148306_(target)) return;
        // Damage is the mob's attack attribute, or 2 when it has none, times the skill multiplier
        // and clamped to at least 0: base 6 with multiplier 1.5 deals 9.
        double base = source.m_21051_(Attributes.f_22281_) == null
                ? 2 : source.m_21133_(Attributes.f_22281_);
        // Skill damage is dealt as an ability attack, not a normal melee attack.
        NormalAttackPolicy.ability(() -> target.m_6469_(source.m_269291_().m_269333_(source),
                (float) Math.max(0, base * multiplier)));
    }

    /** Ignores the target's hurt invulnerability so a skill hit is not swallowed by recent damage. */
    private static void skillHit(Mob source, LivingEntity target, double multiplier) {
        if (!AbilitySafety.enemy(source, target) || !source.m_21574_().m_148306_(target))
            return;
        // The previous invulnerability is put back only when the hit did not set a new one, so a
        // hit that landed keeps its fresh invulnerability.
        int previous = target.f_19802_;
        target.f_19802_ = 0;
        hit(source, target, multiplier);
        if (target.f_19802_ == 0) target.f_19802_ = previous;
    }

    private static boolean loaded(ServerLevel level, net.minecraft.world.phys.AABB box) {
        // A box is usable only inside the world's height range and border and when every chunk it
        // touches is loaded; chunk indices come from block coordinates shifted right by 4.
        if (box.f_82289_ < level.m_141937_() || box.f_82292_ > level.m_151558_()) return false;
        if (!level.m_6857_().m_61935_(box)) return false;
        for (int x = Mth.m_14107_(box.f_82288_) >> 4; x <= Mth.m_14107_(box.f_82291_) >> 4; x++)
            for (int z = Mth.m_14107_(box.f_82290_) >> 4; z <= Mth.m_14107_(box.f_82293_) >> 4; z++)
                if (!level.m_7232_(x, z)) return false;
        return true;
    }

    private static boolean fits(ServerLevel level, Mob child, Vec3 feet) {
        AABB box = child.m_20191_().m_82383_(feet.m_82546_(child.m_20182_()));
        return loaded(level, box) && level.m_45756_(child, box);
    }

    private static Vec3 placement(ServerLevel level, Mob source, Mob child, Vec3 center,
            boolean preferCenter) {
        // With preferCenter the exact point is accepted when the body fits there and either, for
        // water mobs, the water can hold it, or the box passes the level check also used in the
        // ring search and has collision within 0.06 below its feet.
        if (preferCenter && fits(level, child, center)) {
            AABB body = child.m_20191_().m_82383_(center.m_82546_(child.m_20182_()));
            boolean valid = PreferredSpawnPlacement.requiresWater(child)
                    ? WaterDepth.canOccupy(child, center)
                    : !level.m_46855_(body)
                    && level.m_186434_(child, body.m_82386_(0, -0.06, 0)).iterator().hasNext();
            if (valid) return center;
        }
        // Water mobs skip the ring search and use the water placement helper, with fits as its
        // validity test.
        if (PreferredSpawnPlacement.requiresWater(child))
            return PreferredSpawnPlacement.defaultWater(child, center,
                    valid -> fits(level, child, valid));
        // Rings start just outside both bodies: a 0.6-wide source and child give 0.3 + 0.3 + 1 =
        // 1.6 blocks.
        double radius = source.m_20205_() / 2 + child.m_20205_() / 2 + 1;
        boolean deathSplit = CombatFeaturesRuntime.deathActive(source)
                && NativeTemplateSettings.features(source).enabled(CombatFeaturesSpec.Type.DEATH_SPLIT);
        // A death split searches 16 directions over 8 rings spaced by the child's width (at least
        // 1); otherwise 8 directions over 2 rings spaced 1 apart.
        int directions = deathSplit ? 16 : 8;
        int rings = deathSplit ? 8 : 2;
        for (int ring = 0; ring < rings; ring++) for (int i = 0; i < directions; i++) {
            double angle = i * Math.PI * 2 / directions;
            double distance = radius + ring * (deathSplit ? Math.max(1, child.m_20205_()) : 1);
            double x = center.f_82479_ + Math.cos(angle) * distance;
            double z = center.f_82481_ + Math.sin(angle) * distance;
            // For each spot the block below the feet is scanned from center y + 1 down to y - 5,
            // standing the child on the top of the first collision shape whose body fits, has
            // support and is visible from the center.
            for (int dy = 2; dy >= -4; dy--) {
                BlockPos solid = BlockPos.m_274561_(x, center.f_82480_ - 1 + dy, z);
                if (!level.m_46805_(solid) || level.m_151570_(solid)) continue;
                var shape = level.m_8055_(solid).m_60812_(level, solid);
                if (shape.m_83281_()) continue;
                Vec3 feet = new Vec3(x, solid.m_123342_() + shape.m_83297_(Direction.Axis.Y), z);
                AABB body = child.m_20191_().m_82383_(feet.m_82546_(child.m_20182_()));
                if (!fits(level, child, feet) || level.m_46855_(body)) continue;
                if (!level.m_186434_(child, body.m_82386_(0, -0.06, 0)).iterator().hasNext()) continue;
                if (!PreferredSpawnPlacement.visibleFromAnchor(child, feet, center)) continue;
                return feet;
            }
        }
        return null;
    }

    /** Summons one rule's template or entity type around the source. */
    public static boolean summon(Mob source, SkillSpec.Summon rule, LivingEntity target) {
        return summonAt(source, rule, target, source.m_20182_());
    }

    /** Summons every generated member around one entity-relative point. */
    public static boolean summonAt(Mob source, SkillSpec.Summon rule, LivingEntity target,
            Vec3 center) {
        return summonAt(source, rule, target, center, members -> {});
    }

    /** Summons and reports every managed member that was actually retained. */
    public static boolean summonAt(Mob source, SkillSpec.Summon rule, LivingEntity target,
            Vec3 center, Consumer<List<Mob>> spawned) {
        return summonAt(source, rule, target, center, false, spawned);
    }

    /** With preferCenter the exact center point is tried before searching around it. */
    public static boolean summonAt(Mob source, SkillSpec.Summon rule, LivingEntity target,
            Vec3 center, boolean preferCenter, Consumer<List<Mob>> spawned) {
        // Fails when not on a server level, when the source is dead without an active death
        // feature, or when its final entity check fails.
        if (!(source.m_9236_() instanceof ServerLevel level) || (!source.m_6084_()
                && !CombatFeaturesRuntime.deathActive(source)) || source.m_213877_()) return false;
        // The summoner's owner and faction are needed to assign the summoned mobs.
        UnitIdentity owner = UnitService.readIdentity(source).orElse(null);
        if (owner == null) return false;
        int generation = source.getPersistentData().m_128451_(GENERATION);
        // A source of generation 7 still summons, giving children at 8, which can no longer
        // summon.
        if (generation >= 8) return false;
        UnitTemplate saved = TemplateStore.get(level.m_7654_()).find(rule.templateId()).orElse(null);
        if (saved != null) {
            // A saved template is spawned only when it is marked for summoning; a template that
            // exists but is not is refused rather than treated as an entity id.
            if (!saved.usedFor(TemplatePurpose.SUMMON))
                return false;
            // During an active death split without allowChildSplit, the spawned copy has
            // DEATH_SPLIT turned off on both its unit and mount, so split children do not split
            // again.
            if (CombatFeaturesRuntime.deathActive(source)
                    && NativeTemplateSettings.features(source)
                            .enabled(CombatFeaturesSpec.Type.DEATH_SPLIT)
                    && !NativeTemplateSettings.features(source)
                            .rule(CombatFeaturesSpec.Type.DEATH_SPLIT)
                            .tuning().flag("allowChildSplit")) {
                var snapshot = TemplateCodec.GSON.toJsonTree(saved).getAsJsonObject();
                for (String key : new String[]{"unit", "mount"})
                    if (snapshot.has(key) && !snapshot.get(key).isJsonNull()) {
                        var entity = snapshot.getAsJsonObject(key);
                        var part = TemplateCodec.GSON.fromJson(entity, EntitySpec.class);
                        entity.add("features", TemplateCodec.GSON.toJsonTree(
                                part.features().with(part.features().rule(CombatFeaturesSpec.Type.DEATH_SPLIT).withEnabled(false))));
                    }
                saved = TemplateCodec.parse(snapshot.toString());
            }
            // The template spawner handles placement and committing; the callback gives each
            // spawned member its lifetime, generation and target.
            return TemplateSpawner.spawnSummon(source, center, saved, preferCenter, members -> {
                for (Mob member : members) {
                    setSummonLifetime(source, member, rule, level);
                    member.getPersistentData().m_128405_(GENERATION, generation + 1);
                    if (AbilitySafety.enemy(member, target)) {
                        member.m_6710_(target);
                        if (member instanceof BaseCombatEntity unit)
                            unit.setHywTarget(target);
                    }
                }
                spawned.accept(members);
            });
        }
        // The entity-type path tracks every created mob so the finally block can remove all of
        // them unless the group is fully committed.
        Mob child = null;
        boolean committed = false;
        var allSpawned = Collections.<Mob>newSetFromMap(new IdentityHashMap<>());
        var initialDescendants = new ArrayList<Mob>();
        var initialIntermediaries = new ArrayList<Entity>();
        try {
            ResourceLocation key = ResourceLocation.m_135820_(rule.templateId());
            EntityType<?> type = key != null && ForgeRegistries.ENTITY_TYPES.containsKey(key)
                    ? ForgeRegistries.ENTITY_TYPES.getValue(key) : null;
            // Ids that do not parse, are not registered, fail the type's check or do not create a
            // Mob yield false.
            if (type == null || !type.m_20654_() || !(type.m_20615_(level) instanceof Mob created)) return false;
            child = created;
            allSpawned.add(child);
            Vec3 at = placement(level, source, child, center, preferCenter);
            if (at == null) return false;
            child.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, source.m_146908_(), 0);
            ManagedSpawnContext.inherit(source, child);
            Mob initialChild = child;
            enableSummonNativeAttacks(child);
            // Infinite rules store 0, which expire treats as never expiring.
            long expiresAt = rule.infinite() ? 0 : PreviewClock.now(source)
                    + AbilitySpec.secondsToTicks(rule.lifetimeSeconds());
            child.getPersistentData().m_128356_(EXPIRES, expiresAt);
            SpawnDescendants.inheritLifetime(source.getPersistentData(), child);
            // A summoned force goes through the same initial-spawn handling as
            // a spawner unit, including automatic mount creation.
            ManagedSpawnContext.initialSpawns(child, owner.ownerId(), owner.factionId(),
                    initialDescendants, initialIntermediaries,
                    () -> JockeySpawns.finalizeSpawn(NativeTemplateSettings.behavior(source).allowJockeys(), () ->
                            ForgeEventFactory.onFinalizeSpawn(initialChild, level,
                                    level.m_6436_(initialChild.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null)));
            // Include initial descendants and every mob in the passenger stack.
            allSpawned.addAll(initialDescendants);
            // The child is put back on its chosen spot after the initial-spawn handling, before
            // its passenger stack is collected.
            child.m_146884_(at);
            for (Entity passenger : child.m_20201_().m_20199_().toList())
                if (passenger instanceof Mob descendant) allSpawned.add(descendant);
            // Refuse oversized passenger stacks.
            if (allSpawned.size() > 32) return false;
            for (Mob member : allSpawned) {
                ManagedSpawnContext.inherit(source, member);
                // A summon is meant to fight at once, native units included.
                enableSummonNativeAttacks(member);
                member.getPersistentData().m_128356_(EXPIRES, expiresAt);
                SummonAlignment.inherit(source, member, owner.ownerId());
                SpawnDescendants.inheritLifetime(source.getPersistentData(), member);
                if (AbilitySafety.enemy(member, target)) member.m_6710_(target);
            }
            // Demand an unobstructed shape, not merely a solid floor.
            for (Mob member : allSpawned) {
                AABB box = member.m_20191_();
                // Each box is shrunk by 0.001 so merely touching a surface is allowed, while any
                // real overlap with a collision rejects the whole group.
                if (!loaded(level, box) || level.m_186434_(member, box.m_82406_(1.0E-3)).iterator().hasNext())
                    return false;
            }
            // Members already in the world are skipped; if any other member
            // cannot be added, nothing is retained.
            for (Mob member : allSpawned)
                if (level.m_8791_(member.m_20148_()) == null && !level.m_7967_(member)) return false;
            // Connect only a completely committed group.
            for (Mob member : allSpawned) {
                if (AbilitySafety.enemy(member, target)) {
                    member.m_6710_(target);
                    if (member instanceof BaseCombatEntity unit)
                        unit.setHywTarget(target);
                }
            }
            // Bind riding pairs that are now in the world.
            for (Mob member : allSpawned) {
                if (member.m_20202_() instanceof Mob) ManagedSpawnContext.bindExistingPair(member);
            }
            for (Mob member : allSpawned)
                member.getPersistentData().m_128405_(GENERATION, generation + 1);
            // Only a fully committed group is reported, as a list the callback receives after
            // every member has been added and bound.
            List<Mob> accepted = List.copyOf(allSpawned);
            spawned.accept(accepted);
            committed = true;
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        } finally {
            if (!committed) {
                // On any failure every tracked mob is removed from the roster and combat tracking
                // and discarded, along with the intermediary entities.
                allSpawned.addAll(initialDescendants);
                for (Mob member : allSpawned) {
                    UnitRoster.get(level.m_7654_()).remove(member.m_20148_());
                    CombatService.forget(member);
                    member.m_146870_();
                }
                initialIntermediaries.forEach(Entity::m_146870_);
            }
        }
    }

    private static void setSummonLifetime(Mob source, Mob child, SkillSpec.Summon rule,
            ServerLevel level) {
        // Mirrors the expiry set on the entity-type path: 0 for infinite rules, otherwise now plus
        // the lifetime in ticks.
        child.getPersistentData().m_128356_(EXPIRES, rule.infinite() ? 0
                : PreviewClock.now(source) + AbilitySpec.secondsToTicks(rule.lifetimeSeconds()));
        SpawnDescendants.inheritLifetime(source.getPersistentData(), child);
    }

    /** Summons always have native normal attacks enabled. */
    private static void enableSummonNativeAttacks(Mob child) {
        // Behaviors that already allow normal attacks are left untouched; otherwise the behavior
        // is rewritten through JSON with extensions.normalAttacks set to true.
        EntityBehavior behavior = NativeTemplateSettings.behavior(child);
        if (behavior.extensions().normalAttacks()) return;
        JsonObject json = TemplateCodec.GSON.toJsonTree(behavior).getAsJsonObject();
        json.getAsJsonObject("extensions").addProperty("normalAttacks", true);
        NativeTemplateSettings.inheritBehavior(json.toString(), child);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void attacks(LivingDamageEvent event) {
        // Runs at lowest priority so it sees the final amount; only positive, uncancelled
        // server-side hits dealt directly by a configured, idle mob to an enemy are counted.
        if (event.isCanceled() || event.getAmount() <= 0 || event.getEntity().m_9236_().f_46443_
                || !(event.getSource().m_7639_() instanceof Mob attacker)
                || event.getSource().m_7640_() != attacker
                || active(attacker) || !configured(attacker)
                || !AbilitySafety.enemy(attacker, event.getEntity())) return;
        State state = state(attacker);
        // The shared and every per-kind counter rise by one each counted hit, capped at 100.
        state.attacks = Math.min(100, state.attacks + 1);
        state.hitsKinds.replaceAll((_k, count) -> Math.min(100, count + 1));
        save(attacker, state);
    }

    @SubscribeEvent
    public static void damage(LivingHurtEvent event) {
        // Parry applies only to managed, eligible mobs with parry enabled and a melee weapon,
        // against damage with a living direct source and outside the damage tag this check
        // excludes.
        if (event.isCanceled() || event.getAmount() <= 0 || event.getEntity().m_9236_().f_46443_
                || !(event.getEntity() instanceof Mob defender)
                || !NativeTemplateSettings.managed(defender)
                || !NativeTemplateSettings.skills(defender).parry() || !HumanoidCombatSupport.eligible(defender)
                || !meleeWeapon(defender)
                || event.getSource().m_269533_(DamageTypeTags.f_276146_)
                || !(event.getSource().m_7640_() instanceof LivingEntity enemy)) return;
        SkillSpec parry = NativeTemplateSettings.skills(defender).forKind("PARRY");
        if (!opportunity(defender, enemy, parry)) return;
        Vec3 threat = enemy.m_20182_().m_82546_(defender.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        // The attacker must be roughly in front: a dot product below 0.2 means it is more than
        // about 78 degrees off the defender's facing.
        if (defender.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82526_(threat) < 0.2) return;
        State state = state(defender);
        long now = PreviewClock.now(defender);
        // An idle defender may start a parry on this very hit; with a preparation time the hit
        // lands before the window opens and is not reduced.
        if (state.kind == null && now >= state.readyKinds.getOrDefault(Kind.PARRY, 0L)
                && trigger(state, parry, Kind.PARRY)) begin(defender, enemy, Kind.PARRY, parry, state, now);
        if (state.kind != Kind.PARRY || state.activation == null) return;
        long age = now - state.started;
        // Damage is reduced only inside the parry's active window, after preparation and before
        // its duration ends.
        if (age < state.preparationTicks || age >= state.preparationTicks + duration(Kind.PARRY, state.activation)) return;
        AttributeInstance reduction = defender.m_21051_(HywAttributes.BLOCK_DAMAGE_REDUCTION.get());
        double fallback = reduction == null ? 0.80 : reduction.m_22135_();
        // A negative setting falls back to the block damage reduction attribute.
        double configured = parry.settings("PARRY").parryReduction() < 0
                ? fallback : parry.settings("PARRY").parryReduction() / 100;
        event.setAmount((float) (event.getAmount() * (1 - Mth.m_14008_(configured, 0, 1))));
        defender.m_9236_().m_5594_(null, defender.m_20183_(), SoundEvents.f_11915_,
                SoundSource.NEUTRAL, 1, 0.5f);
    }

    private static boolean expire(Mob mob) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        var data = mob.getPersistentData();
        // A summon without its own expiry takes its summoner's expiry, when the summoned_by UUID
        // resolves to a mob in this level that has one.
        if (!data.m_128441_(EXPIRES)
                && data.m_128403_("hyw_recruitment_manager:summoned_by")
                && level.m_8791_(data.m_128342_("hyw_recruitment_manager:summoned_by")) instanceof Mob parent
                && parent.getPersistentData().m_128441_(EXPIRES))
            data.m_128356_(EXPIRES, parent.getPersistentData().m_128454_(EXPIRES));
        long expires = data.m_128454_(EXPIRES);
        // Not yet expired, or no expiry at all.
        if (expires <= 0 || PreviewClock.now(mob) < expires) return false;
        clearState(mob);
        mob.m_146870_();
        return true;
    }

    @SubscribeEvent
    public static void lifetime(LivingEvent.LivingTickEvent event) {
        // Checks expiry on every server-side mob tick, independently of the skill tick.
        if (event.getEntity() instanceof Mob mob && !mob.m_9236_().f_46443_) expire(mob);
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        // A mob leaving the level ends its running skill and drops its cached state.
        if (event.getEntity() instanceof Mob mob) clearState(mob);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) { STATES.clear(); }
}
