/*
 * Carries authored impact effects from a projectile or ability to the point it hits. attach stores
 * a projectile's spec as JSON in its persistent data. On a server-side impact event, impact
 * decodes that JSON (cached per projectile), checks eligibility and the owning mob, and then apply
 * walks the results in order: instant types go to execute, zone-like types to schedule, and summon
 * or secondary types to sequence. Scheduled and sequenced work becomes Pulse records in a saved
 * per-level Ledger, which tick drains at the end of each level tick. Damage runs inside recipient,
 * which sets the thread-local Grant that authorizesDamage reads, while the thread-local DEPTH
 * bounds secondary-projectile nesting.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import com.garmera.hywrecruitmentmanager.audio.SoundPools;
import com.garmera.hywrecruitmentmanager.breaking.BreakingRules;
import com.garmera.hywrecruitmentmanager.combat.AlliedEffects;
import com.garmera.hywrecruitmentmanager.combat.CombatRules;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.features.FeatureParticles;
import com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.ImpactCueSpec;
import com.garmera.hywrecruitmentmanager.editor.data.ImpactSpec;
import com.garmera.hywrecruitmentmanager.editor.data.ImpactTuning;
import com.garmera.hywrecruitmentmanager.editor.data.SkillSpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;
import ydmsama.hundred_years_war.main.utils.TargetListManager;

/**
 * Runs post-hit ability effects for projectiles and abilities.
 *
 * <p>Projectile specifications are stored in the projectile's persistent data.
 * Delayed, periodic and sequenced effects share one saved ledger per
 * dimension with per-world and per-tick limits.</p>
 */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class ImpactRuntime {
    /**
     * Persistent-data key holding the projectile's ImpactSpec as JSON; impact does nothing for
     * projectiles that lack it.
     */
    public static final String CONFIG = "hyw_recruitment_manager:impact_spec";
    /**
     * Flag set after the first eligible hit; eligible rejects later hits through it unless the
     * spec asks for every pierced target.
     */
    private static final String HIT = "hyw_recruitment_manager:impact_hit";
    /**
     * Compound of hit keys (a target UUID string or "block") already handled by this projectile,
     * capped at 64 entries.
     */
    private static final String SEEN = "hyw_recruitment_manager:impact_targets";
    /** A scheduled effect persisted in the ledger. */
    private record Pulse(UUID source, UUID direct, Vec3 point, ImpactSpec.Result rule, long next, long expires,
                         UUID visual, int remaining, int depth, long lastVisual) {}

    /** The source/target pair currently authorized for damage. */
    private record Grant(Mob source, LivingEntity target) {}

    /**
     * Grant active while recipient runs an action, read by authorizesDamage; it is restored
     * afterward so nested grants unwind correctly.
     */
    private static final ThreadLocal<Grant> RECIPIENT = new ThreadLocal<>();
    /**
     * Secondary-projectile generation of the work currently running, kept in 0..3; at 3, sequence
     * and emitOne stop spawning further secondaries.
     */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * Generation stored on a projectile; impact clamps it to 0..3 and loads it into DEPTH before
     * applying results.
     */
    public static final String GENERATION = "hyw_recruitment_manager:impact_generation";
    /**
     * Source UUID that, together with NEUTRAL_TARGET, binds a projectile's damage to one exact
     * source and target pair in authorizesDamage.
     */
    public static final String NEUTRAL_SOURCE = "hyw_recruitment_manager:impact_neutral_source";
    public static final String NEUTRAL_TARGET = "hyw_recruitment_manager:impact_neutral_target";
    /**
     * Sorted, comma-joined group names written on fangs so the damage gates can re-check target
     * selection when the fangs strike.
     */
    private static final String FANG_GROUPS = "hyw_recruitment_manager:impact_fang_groups";

    /**
     * Per-level emission window as {game time of the window, emissions so far}; the weak keys let
     * unloaded levels drop out.
     */
    private static final Map<ServerLevel, long[]> EMITS = new WeakHashMap<>();
    /**
     * Cache of each level's Ledger, filled by ledger() and cleared on unload; tick reads only this
     * map.
     */
    private static final Map<ServerLevel, Ledger> PULSES = new WeakHashMap<>();
    /**
     * Game time after which a tracked projectile is removed by expireProjectiles.
     */
    public static final String PROJECTILE_EXPIRES = "hyw_recruitment_manager:impact_projectile_expires";

    /**
     * Saved data holding every pending Pulse for one level; both schedule and sequence refuse to
     * add entries once it holds 256.
     */
    private static final class Ledger extends SavedData {
        final List<Pulse> pulses;

        private Ledger() {
            pulses = new ArrayList<>();
        }

        /**
         * Rebuilds pulses entry by entry, so one bad entry costs only itself. remaining is clamped
         * to 1..32 (a stored 50 becomes 32, a missing value becomes 1) and depth to 0..3.
         * lastVisual starts at Long.MIN_VALUE so the indicator is redrawn on the first tick after
         * loading.
         */
        static Ledger load(CompoundTag tag) {
            Ledger ledger = new Ledger();
            ListTag list = tag.m_128437_("pulses", 10);
            // Reads at most 256 entries, which matches the limit enforced when adding pulses.
            for (int index = 0; index < Math.min(256, list.size()); index++) {
                try {
                    CompoundTag value = list.m_128728_(index);
                    String raw = value.m_128461_("rule");
                    // Entries with an oversized rule string or no source UUID are skipped before
                    // any JSON parsing.
                    if (raw.length() > 65536 || !value.m_128403_("source")) {
                        continue;
                    }
                    ImpactSpec.Result rule = TemplateCodec.GSON.fromJson(raw, ImpactSpec.Result.class);
                    Vec3 point = new Vec3(
                            value.m_128459_("x"), value.m_128459_("y"), value.m_128459_("z"));
                    // A rule that decodes to null or a point with a non-finite coordinate is
                    // dropped rather than scheduled.
                    if (rule != null
                            && Double.isFinite(point.f_82479_)
                            && Double.isFinite(point.f_82480_)
                            && Double.isFinite(point.f_82481_)) {
                        ledger.pulses.add(new Pulse(
                                value.m_128342_("source"),
                                value.m_128403_("direct") ? value.m_128342_("direct") : null,
                                point,
                                rule,
                                value.m_128454_("next"),
                                value.m_128454_("expires"),
                                value.m_128403_("visual") ? value.m_128342_("visual") : null,
                                value.m_128441_("remaining") ? Math.max(1, Math.min(32, value.m_128451_("remaining"))) : 1,
                                Math.max(0, Math.min(3, value.m_128451_("depth"))),
                                Long.MIN_VALUE));
                    }
                } catch (RuntimeException ignored) {
                    // Skip malformed entries and keep every valid schedule.
                }
            }
            return ledger;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Pulse pulse : pulses) {
                CompoundTag value = new CompoundTag();
                value.m_128362_("source", pulse.source);
                // Optional UUIDs are written only when present, matching load's presence checks
                // that turn missing keys back into null.
                if (pulse.direct != null) {
                    value.m_128362_("direct", pulse.direct);
                }
                if (pulse.visual != null) {
                    value.m_128362_("visual", pulse.visual);
                }
                value.m_128347_("x", pulse.point.f_82479_);
                value.m_128347_("y", pulse.point.f_82480_);
                value.m_128347_("z", pulse.point.f_82481_);
                value.m_128359_("rule", TemplateCodec.GSON.toJson(pulse.rule));
                value.m_128356_("next", pulse.next);
                value.m_128356_("expires", pulse.expires);
                value.m_128405_("remaining", pulse.remaining);
                value.m_128405_("depth", pulse.depth);
                list.add(value);
            }
            tag.m_128365_("pulses", list);
            return tag;
        }
    }

    /**
     * Lazily obtains the level's ledger from its data storage under a fixed name, creating an
     * empty one when none is saved, and caches it.
     */
    private static Ledger ledger(ServerLevel level) {
        return PULSES.computeIfAbsent(level, item -> item.m_8895_().m_164861_(
                Ledger::load, Ledger::new, "hyrm_impact_pulses"));
    }

    @SubscribeEvent
    public static void loaded(LevelEvent.Load event) {
        // Loading the ledger here matters because tick only looks at PULSES; without this, pulses
        // saved before a restart would stay idle until something new was scheduled in that level.
        if (event.getLevel() instanceof ServerLevel level) {
            ledger(level);
        }
    }

    private ImpactRuntime() {
    }

    /** Removes pending pulses and tracked projectiles owned by a preview source. */
    public static void clearPreview(Mob source) {
        // Only preview mobs in a server level are cleared; other calls return at once.
        if (!(source.m_9236_() instanceof ServerLevel level) || !MagePreviewService.preview(source)) {
            return;
        }
        Ledger saved = ledger(level);
        // Drops every pulse owned by this source UUID, removing its effect cloud and marking the
        // ledger dirty for each one removed.
        saved.pulses.removeIf(pulse -> {
            if (!pulse.source.equals(source.m_20148_())) {
                return false;
            }
            cleanup(level, pulse);
            saved.m_77762_();
            return true;
        });
        // Tracked projectiles whose owner is this exact source are removed from the level and
        // untracked; any others stay tracked.
        var shots = PROJECTILES.get(level);
        if (shots != null) {
            shots.entrySet().removeIf(entry -> {
                var entity = level.m_8791_(entry.getKey());
                if (entity instanceof Projectile projectile && projectile.m_19749_() == source) {
                    projectile.m_146870_();
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * A spec with no results stores nothing, so impact ignores the projectile. Otherwise the JSON
     * is persisted for reloads, and the object is cached so spec() does not parse it again.
     */
    public static void attach(Projectile shot, ImpactSpec spec) {
        if (spec.results().isEmpty()) {
            return;
        }
        shot.getPersistentData().m_128359_(CONFIG, TemplateCodec.GSON.toJson(spec));
        SPECS.put(shot, spec);
    }

    /**
     * Clears the spec, the hit flag and the seen targets together, along with the cache entry, so
     * a reused carrier carries no leftover impact state.
     */
    public static void detach(Entity carrier) {
        carrier.getPersistentData().m_128473_(CONFIG);
        carrier.getPersistentData().m_128473_(HIT);
        carrier.getPersistentData().m_128473_(SEEN);
        if (carrier instanceof Projectile projectile) {
            SPECS.remove(projectile);
        }
    }

    /**
     * Decoded specs per projectile; weak keys release entries when projectiles are collected.
     */
    private static final Map<Projectile, ImpactSpec> SPECS = new WeakHashMap<>();

    /**
     * Parses the stored JSON on first use and caches the result. Empty, oversized (over 65536
     * characters) or unparsable data yields ImpactSpec.DEFAULT, and that result is cached as well.
     */
    private static ImpactSpec spec(Projectile shot) {
        return SPECS.computeIfAbsent(shot, item -> {
            String raw = item.getPersistentData().m_128461_(CONFIG);
            if (raw.isEmpty() || raw.length() > 65536) {
                return ImpactSpec.DEFAULT;
            }
            try {
                return TemplateCodec.GSON.fromJson(raw, ImpactSpec.class);
            } catch (RuntimeException invalid) {
                return ImpactSpec.DEFAULT;
            }
        });
    }

    /**
     * Checks run in order: a miss or a hit type that does not match the trigger rejects; then the
     * HIT flag; then the seen set. For example, with everyPiercedTarget a projectile passing
     * through zombie A and then B triggers twice, a second hit on A is rejected, and after 64
     * distinct keys nothing triggers. All block hits share the key "block", so only the first
     * block hit counts.
     */
    public static boolean eligible(Projectile shot, HitResult hit, ImpactSpec spec) {
        if (hit.m_6662_() == HitResult.Type.MISS
                || (spec.trigger() == ImpactSpec.Trigger.BLOCK && hit.m_6662_() != HitResult.Type.BLOCK)
                || (spec.trigger() == ImpactSpec.Trigger.ENTITY && hit.m_6662_() != HitResult.Type.ENTITY)) {
            return false;
        }
        CompoundTag data = shot.getPersistentData();
        // Only the first hit triggers unless every pierced target is configured.
        if (!spec.everyPiercedTarget() && data.m_128471_(HIT)) {
            return false;
        }
        String key = hit instanceof EntityHitResult entity
                ? entity.m_82443_().m_20148_().toString()
                : "block";
        CompoundTag seen = data.m_128469_(SEEN);
        if (seen.m_128471_(key) || seen.m_128440_() >= 64) {
            return false;
        }
        // State is recorded only after every check passes, and the updated compound is written
        // back into the persistent data.
        seen.m_128379_(key, true);
        data.m_128365_(SEEN, seen);
        data.m_128379_(HIT, true);
        return true;
    }

    /**
     * Lowest priority lets every other handler act first; Forge does not deliver events that were
     * already canceled to a subscriber that does not ask for them.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void impact(ProjectileImpactEvent event) {
        Projectile shot = event.getProjectile();
        // Client-side events and projectiles without a stored spec are ignored before any
        // decoding.
        if (!(shot.m_9236_() instanceof ServerLevel level)
                || !shot.getPersistentData().m_128441_(CONFIG)) {
            return;
        }
        ImpactSpec spec = spec(shot);
        if (spec == null || !eligible(shot, event.getRayTraceResult(), spec)) {
            return;
        }
        // The owner must be a living Mob that AbilitySafety still treats as offensive; otherwise
        // the hit applies no effects.
        if (!(AlliedEffects.owner(shot) instanceof Mob source)
                || !source.m_6084_()
                || !AbilitySafety.offensive(source)) {
            return;
        }
        HitResult hit = event.getRayTraceResult();
        LivingEntity direct = hit instanceof EntityHitResult e && e.m_82443_() instanceof LivingEntity living
                ? living
                : null;
        // Impact effects never trigger on a friendly direct target.
        if (direct != null && AbilitySafety.friendly(source, direct)) {
            return;
        }
        // The previous depth is saved so the finally block can restore it. A projectile of
        // generation 5 is treated as 3, which makes sequence skip any further secondary
        // projectiles.
        int previous = DEPTH.get();
        // Carry the projectile's generation so nested secondary projectiles stay bounded.
        DEPTH.set(Math.max(0, Math.min(3,
                shot.getPersistentData().m_128451_(GENERATION))));
        try {
            apply(level, source, direct, hit.m_82450_(), spec.results());
        } finally {
            if (previous == 0) {
                DEPTH.remove();
            } else {
                DEPTH.set(previous);
            }
        }
        // Consuming happens after the effects run, so apply still sees the live projectile state
        // and hit point.
        if (!spec.preserveNativeDamage()) {
            // Consume once so a bounced or piercing projectile cannot repeat
            // the same authored effects through successive impact events.
            event.setCanceled(true);
            shot.m_146870_();
        }
    }

    /** Apply immediate, periodic and delayed results in exact specification order. */
    public static void apply(ServerLevel level, Mob source, LivingEntity direct, Vec3 point,
                             List<ImpactSpec.Result> results) {
        // A source in another level, a non-offensive source or a non-finite point stops every
        // result from running.
        if (source.m_9236_() != level
                || !AbilitySafety.offensive(source)
                || !Double.isFinite(point.f_82479_)
                || !Double.isFinite(point.f_82480_)
                || !Double.isFinite(point.f_82481_)) {
            return;
        }
        for (ImpactSpec.Result rule : results) {
            // Disabled rules are skipped, as is any rule whose random draw from the source is at
            // or above its chance; the draw is made independently for each rule.
            if (!rule.enabled() || source.m_217043_().m_188500_() >= rule.chance()) {
                continue;
            }
            // Summon and secondary types go through sequence, the three lasting types are
            // scheduled as pulses, and everything else runs at once.
            if (sequence(rule.type())) {
                sequence(level, source, direct, point, rule);
            } else if (rule.type() == ImpactSpec.Type.DELAYED_EXPLOSION
                    || rule.type() == ImpactSpec.Type.DAMAGE_ZONE
                    || rule.type() == ImpactSpec.Type.EFFECT_CLOUD) {
                schedule(level, source, direct, point, rule);
            } else {
                execute(level, source, direct, point, rule);
            }
        }
    }

    /**
     * With radius 0 only the direct target can be chosen. Otherwise a box query is narrowed to a
     * true sphere: with radius 3 an entity 4 blocks away inside the box corner passes the box but
     * fails 16 <= 9. Survivors must be in this level, alive and in a selected group, and must pass
     * safeHarm when the effect is harmful. They are then sorted nearest first and capped at 128.
     */
    private static List<LivingEntity> targets(ServerLevel level, Mob source, LivingEntity direct, Vec3 p,
                                              ImpactSpec.Result r, boolean harmful) {
        List<LivingEntity> list = r.radius() == 0.0
                ? (direct == null ? List.<LivingEntity>of() : List.of(direct))
                : level.m_6443_(LivingEntity.class, new AABB(p, p).m_82400_(r.radius()),
                e -> e.m_6084_() && e.m_20182_().m_82557_(p) <= r.radius() * r.radius());
        return list.stream()
                .filter(e -> e.m_9236_() == level && e.m_6084_() && selected(source, e, r.groups())
                        && (!harmful || safeHarm(source, e)))
                .sorted(Comparator.comparingDouble(e -> e.m_20182_().m_82557_(p)))
                .limit(128L).toList();
    }

    /**
     * Puts each entity in exactly one group, by precedence: the source itself is SELF, then
     * friendly entities are ALLIES, and the rest are ENEMIES or NEUTRALS.
     */
    private static boolean selected(Mob source, LivingEntity e, Set<ImpactSpec.Group> groups) {
        if (e == source) {
            return groups.contains(ImpactSpec.Group.SELF);
        }
        if (AbilitySafety.friendly(source, e)) {
            return groups.contains(ImpactSpec.Group.ALLIES);
        }
        return groups.contains(enemyRelation(source, e)
                ? ImpactSpec.Group.ENEMIES
                : ImpactSpec.Group.NEUTRALS);
    }

    /**
     * When both sides carry relation UUIDs, the relation helper alone decides, and the fallback
     * below is not consulted.
     */
    private static boolean enemyRelation(Mob source, LivingEntity e) {
        UUID targetOwner = ServerRelationHelper.getRelationUUID(e);
        UUID sourceOwner = ServerRelationHelper.getRelationUUID(source);
        if (targetOwner != null && sourceOwner != null) {
            return ServerRelationHelper.isEnemyRelation(source, e);
        }
        // Without relation data on both sides, fall back to the current attack
        // target, hostile mobs and the target list.
        return CombatService.explicitlyAttacking(source, e)
                || e instanceof Enemy
                || TargetListManager.isInTargetList(e, false);
    }

    /**
     * Harm requires both a non-friendly target and the combat rules' explicit permission; every
     * damage and harmful-effect path here checks it.
     */
    static boolean safeHarm(Mob source, LivingEntity e) {
        return !AbilitySafety.friendly(source, e)
                && CombatRules.explicitDamageAllowed(source, e);
    }

    /**
     * Authorizes damage only for the exact source/target pair currently granted,
     * for impact fangs owned by the source whose captured groups still select
     * the target, or for projectiles bound to this source and target.
     */
    public static boolean authorizesDamage(Mob source, LivingEntity target, DamageSource damage) {
        // There are three ways in: a Grant matching this exact pair, tagged fangs owned by the
        // source, or a projectile bound to this source and target. Any path still needs an
        // offensive source and safeHarm. Only the fang path re-checks groups. The cast on the last
        // line is reached only when neither scoped nor shot is true, which leaves fangs as the
        // reason, so direct is an EvokerFangs there.
        Grant grant = RECIPIENT.get();
        boolean scoped = grant != null && grant.source == source && grant.target == target;
        Entity direct = damage.m_7640_();
        boolean fangs = direct instanceof EvokerFangs fang
                && fang.m_19749_() == source
                && fang.getPersistentData().m_128441_(FANG_GROUPS);
        boolean shot = false;
        if (direct instanceof Projectile projectile && projectile.m_19749_() == source) {
            CompoundTag data = projectile.getPersistentData();
            shot = data.m_128403_(NEUTRAL_SOURCE)
                    && data.m_128342_(NEUTRAL_SOURCE).equals(source.m_20148_())
                    && data.m_128403_(NEUTRAL_TARGET)
                    && data.m_128342_(NEUTRAL_TARGET).equals(target.m_20148_());
        }
        if (!scoped && !fangs && !shot) {
            return false;
        }
        return AbilitySafety.offensive(source)
                && safeHarm(source, target)
                && (scoped || shot || selected(source, target, fangGroups((EvokerFangs) direct)));
    }

    /**
     * True only for tagged fangs from this source hitting a target outside their groups or one
     * that fails safeHarm; any other damage returns false.
     */
    public static boolean rejectsRecipient(Mob source, LivingEntity target, DamageSource damage) {
        return damage.m_7640_() instanceof EvokerFangs fangs
                && fangs.m_19749_() == source
                && fangs.getPersistentData().m_128441_(FANG_GROUPS)
                && (!selected(source, target, fangGroups(fangs)) || !safeHarm(source, target));
    }

    /**
     * Rebuilds the group set from the stored names, skipping any name the enum does not define
     * instead of failing.
     */
    private static Set<ImpactSpec.Group> fangGroups(EvokerFangs fangs) {
        EnumSet<ImpactSpec.Group> result = EnumSet.noneOf(ImpactSpec.Group.class);
        for (String name : fangs.getPersistentData().m_128461_(FANG_GROUPS).split(",")) {
            try {
                result.add(ImpactSpec.Group.valueOf(name));
            } catch (IllegalArgumentException ignored) {
                // Skip unknown group names.
            }
        }
        return result;
    }

    /**
     * Installs the grant for the duration of the action, run through NormalAttackPolicy.ability.
     * Restoring the previous grant rather than clearing it keeps an outer grant valid when calls
     * nest.
     */
    private static <T> T recipient(Mob source, LivingEntity target, Supplier<T> action) {
        Grant previous = RECIPIENT.get();
        RECIPIENT.set(new Grant(source, target));
        try {
            return NormalAttackPolicy.ability(action);
        } finally {
            if (previous == null) {
                RECIPIENT.remove();
            } else {
                RECIPIENT.set(previous);
            }
        }
    }

    /**
     * Every type not listed counts as harmful, so its targets pass through safeHarm in targets.
     */
    private static boolean harmful(ImpactSpec.Type type) {
        return switch (type) {
            case HEAL_AREA, BUFF_AREA, SOUND_PARTICLES, VISUAL_EXPLOSION, TELEPORT_SOURCE,
                    SUMMON, TEMPORARY_SUMMON, TEMPORARY_OBSTACLES -> false;
            default -> true;
        };
    }

    /**
     * Re-checks safeHarm, then performs the hurt call inside a grant for this pair so
     * authorizesDamage accepts it; the damage source is built from the mob itself.
     */
    private static void damage(Mob source, LivingEntity e, double power) {
        if (!safeHarm(source, e)) {
            return;
        }
        recipient(source, e, () -> e.m_6469_(source.m_269291_().m_269333_(source), (float) power));
    }

    /**
     * A null effect does nothing. Harmful effects require safeHarm, while beneficial and neutral
     * ones skip that check. level is one-based: level 2 gives amplifier 1.
     */
    private static void effect(Mob source, LivingEntity e, MobEffect effect, int ticks, int level) {
        if (effect == null) {
            return;
        }
        if (effect.m_19483_() == MobEffectCategory.HARMFUL && !safeHarm(source, e)) {
            return;
        }
        // Instant effects apply once instead of as a timed instance.
        if (effect.m_8093_()) {
            recipient(source, e, () -> {
                effect.m_19461_(source, source, e, level - 1, 1.0);
                return true;
            });
        } else {
            recipient(source, e, () -> e.m_147207_(
                    new MobEffectInstance(effect, ticks, level - 1), source));
        }
    }

    /**
     * For effect types, damaging follows the looked-up effect's category, so a beneficial buff
     * reaches allies without the safeHarm filter; an unknown id counts as not damaging.
     */
    private static void execute(ServerLevel level, Mob source, LivingEntity direct, Vec3 point,
                                ImpactSpec.Result r) {
        boolean damaging = harmful(r.type());
        if (r.type() == ImpactSpec.Type.EFFECT || r.type() == ImpactSpec.Type.EFFECT_CLOUD
                || r.type() == ImpactSpec.Type.BUFF_AREA) {
            MobEffect chosen = ForgeRegistries.MOB_EFFECTS.getValue(
                    ResourceLocation.m_135820_(r.registryId()));
            damaging = chosen != null && chosen.m_19483_() == MobEffectCategory.HARMFUL;
        }
        List<LivingEntity> targets = targets(level, source, direct, point, r, damaging);
        // Computed once and shared by the effect, freeze and obstacle branches.
        int ticks = AbilitySpec.secondsToTicks(r.durationSeconds());
        // The activation visual plays even when no targets are found.
        ImpactVisuals.activation(level, point, r);
        switch (r.type()) {
            case HEAL_AREA -> {
                // Healing still skips non-friendly targets even when the rule's groups include
                // enemies or neutrals.
                for (LivingEntity e : targets) {
                    if (AbilitySafety.friendly(source, e)) {
                        e.m_5634_((float) r.power());
                    }
                }
                visual(level, point, ParticleTypes.f_123750_, r.count());
            }
            case BUFF_AREA, EFFECT, EFFECT_CLOUD -> {
                MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(
                        ResourceLocation.m_135820_(r.registryId()));
                for (LivingEntity e : targets) {
                    effect(source, e, effect, ticks, r.level());
                }
            }
            case SOUND_PARTICLES -> {
                // Without a cue, registryId serves as both the particle and the sound id, with
                // volume and pitch 1.
                ImpactCueSpec cue = r.cue();
                String particleId = cue == null ? r.registryId() : cue.particle();
                String soundId = cue == null ? r.registryId() : cue.sound();
                if (!particleId.isEmpty()) {
                    try {
                        ParticleOptions options = FeatureParticles.parse(
                                particleId, cue == null ? "" : cue.arguments());
                        level.m_8767_(options, point.f_82479_, point.f_82480_,
                                point.f_82481_, r.count(), 0.25, 0.15, 0.25, 0.02);
                    } catch (Exception | LinkageError ignored) {
                        // Absent optional particle providers must not break the impact.
                    }
                }
                // SoundPools.choose may return null, in which case no sound plays and the
                // particles still stand.
                SoundEvent chosen = SoundPools.choose(soundId, source.m_217043_());
                if (chosen != null) {
                    level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
                            chosen, SoundSource.NEUTRAL,
                            (float) (cue == null ? 1.0 : cue.volume()),
                            (float) (cue == null ? 1.0 : cue.pitch()));
                }
            }
            case VISUAL_EXPLOSION -> {
                visual(level, point, ParticleTypes.f_123812_, 1);
                sound(level, point, SoundEvents.f_11913_);
            }
            // The source moves only when floor finds a surface near the point and safe accepts the
            // source's box there; otherwise nothing happens and no particles appear.
            case TELEPORT_SOURCE -> {
                Vec3 feet = floor(level, point);
                if (feet != null && safe(level, source, feet)) {
                    source.m_21573_().m_26573_();
                    source.m_6021_(feet.f_82479_, feet.f_82480_, feet.f_82481_);
                    source.m_20256_(Vec3.f_82478_);
                    visual(level, feet, ParticleTypes.f_123760_, 24);
                }
            }
            // Reached only when execute is called directly, as from a pulse; apply routes these
            // types to sequence itself.
            case SUMMON, TEMPORARY_SUMMON, SECONDARY_PROJECTILES ->
                    sequence(level, source, direct, point, r);
            // Places count blocks evenly on a circle. With count 4 and radius 2 the angles 0, 90,
            // 180 and 270 degrees give offsets (2,0), (0,2), (-2,0) and (0,-2). Each block lasts
            // until now plus ticks, and a count of 0 places none.
            case TEMPORARY_OBSTACLES -> {
                if (blocksAllowed(level, source, r)) {
                    for (int i = 0; i < r.count(); i++) {
                        double a = Math.PI * 2.0 * i / r.count();
                        Vec3 feet = floor(level, point.m_82520_(
                                Math.cos(a) * r.radius(), 0.0, Math.sin(a) * r.radius()));
                        if (feet != null) {
                            ImpactTerrain.temporary(level, BlockPos.m_274446_(feet),
                                    Blocks.f_50033_.m_49966_(), level.m_46467_() + ticks);
                        }
                    }
                }
            }
            case EXPLOSION, DELAYED_EXPLOSION -> {
                visual(level, point, ParticleTypes.f_123813_, 1);
                sound(level, point, SoundEvents.f_11913_);
                for (LivingEntity e : targets) {
                    damage(source, e, r.power());
                    // Knockback grows with power but is capped: power 10 gives 0.5 and power 40
                    // reaches the cap of 1.0.
                    push(e, point, Math.min(1.0, r.power() * 0.05), false);
                }
                if (r.blockChanges()) {
                    terrain(level, source, point, r, false);
                }
            }
            case AREA_DAMAGE, DAMAGE_ZONE -> {
                for (LivingEntity e : targets) {
                    damage(source, e, r.power());
                }
                visual(level, point, ParticleTypes.f_123797_, r.count());
            }
            case IGNITE -> {
                for (LivingEntity e : targets) {
                    // Duration is rounded up and kept at least 1, so 2.3 seconds gives 3 and 0
                    // gives 1.
                    e.m_20254_(Math.max(1, (int) Math.ceil(r.durationSeconds())));
                }
            }
            case GROUND_FIRE -> {
                if (r.blockChanges()) {
                    terrain(level, source, point, r, true);
                }
            }
            case FREEZE -> {
                for (LivingEntity e : targets) {
                    // The tick count is capped at 100000 before being applied.
                    e.m_146917_(Math.min(100000, ticks));
                    effect(source, e, MobEffects.f_19597_, ticks, r.level());
                }
                visual(level, point, ParticleTypes.f_175821_, r.count());
            }
            case KNOCKBACK -> {
                for (LivingEntity e : targets) {
                    // Force is a tenth of power capped at 2.0, so power 5 gives 0.5; PULL uses the
                    // same scale with the direction reversed.
                    push(e, point, Math.min(2.0, r.power() * 0.1), false);
                }
            }
            case PULL -> {
                for (LivingEntity e : targets) {
                    push(e, point, Math.min(2.0, r.power() * 0.1), true);
                }
            }
            case LAUNCH -> {
                for (LivingEntity e : targets) {
                    e.m_5997_(0.0, Math.min(2.0, r.power() * 0.1), 0.0);
                    e.f_19864_ = true;
                }
            }
            case LIGHTNING -> {
                // The bolt is only spawned for its visual here; damage to targets is applied
                // separately through the gated damage path.
                LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
                if (bolt != null) {
                    bolt.m_20219_(point);
                    bolt.m_20874_(true);
                    level.m_7967_(bolt);
                }
                for (LivingEntity e : targets) {
                    damage(source, e, r.power());
                }
            }
            // Fangs use the same ring as obstacles, taking x and z from the ring and y from floor.
            // The warm-up is delaySeconds times 20 capped at 1200 ticks, so 2.5 seconds gives 50.
            case FANGS -> {
                for (int i = 0; i < r.count(); i++) {
                    double a = Math.PI * 2.0 * i / r.count();
                    Vec3 pos = point.m_82520_(Math.cos(a) * r.radius(), 0.0, Math.sin(a) * r.radius());
                    Vec3 floor = floor(level, pos);
                    if (floor != null) {
                        EvokerFangs fangs = new EvokerFangs(level, pos.f_82479_, floor.f_82480_, pos.f_82481_,
                                (float) a, (int) Math.min(1200.0, r.delaySeconds() * 20.0), source);
                        // Tag the fangs with their damage and target groups for the damage gates.
                        fangs.getPersistentData().m_128379_("hyw_recruitment_manager:independent_ability", true);
                        fangs.getPersistentData().m_128347_("hyw_recruitment_manager:ability_damage", r.power());
                        fangs.getPersistentData().m_128359_(
                                FANG_GROUPS,
                                r.groups().stream().map(Enum::name).sorted().collect(Collectors.joining(",")));
                        level.m_7967_(fangs);
                    }
                }
            }
            // Each hop searches around the previous victim, or around the point when there is no
            // direct target, and takes the nearest valid unvisited entity. The direct target is
            // not pre-marked as visited, so the first hop usually hits it at distance 0. With
            // count 3 that means direct, then its nearest neighbour, then that one's neighbour.
            // The chain stops early when no candidate remains.
            case CHAIN -> {
                LivingEntity previous = direct;
                Set<UUID> visited = new HashSet<>();
                for (int i = 0; i < r.count(); i++) {
                    Vec3 at = previous == null ? point : previous.m_20182_();
                    LivingEntity next = level.m_6443_(LivingEntity.class,
                                    new AABB(at, at).m_82400_(r.radius()),
                                    e -> e.m_6084_() && !visited.contains(e.m_20148_())
                                            && selected(source, e, r.groups()) && safeHarm(source, e))
                            .stream()
                            .min(Comparator.comparingDouble(e -> e.m_20182_().m_82557_(at)))
                            .orElse(null);
                    if (next == null) {
                        break;
                    }
                    visited.add(next.m_20148_());
                    damage(source, next, r.power());
                    visual(level, next.m_146892_(), ParticleTypes.f_175830_, 8);
                    previous = next;
                }
            }
            case GLOWING -> {
                for (LivingEntity e : targets) {
                    effect(source, e, MobEffects.f_19619_, ticks, 1);
                }
            }
            // Heals by the health actually removed: targets losing 4 and 2.5 heal 6.5, and a
            // target with 1 health hit for 5 adds only 1.
            case LIFESTEAL -> {
                double stolen = 0.0;
                for (LivingEntity e : targets) {
                    float before = e.m_21223_();
                    damage(source, e, r.power());
                    stolen += Math.max(0.0F, before - e.m_21223_());
                }
                source.m_5634_((float) stolen);
            }
            case BREAK_BLOCKS -> {
                if (r.blockChanges()) {
                    terrain(level, source, point, r, false);
                }
            }
        }
    }

    /**
     * Refuses once the ledger holds 256 pulses. A delayed explosion first fires at now plus
     * ceil(delay*20) and expires 200 ticks later, so a delay of 1.5 s at time 1000 gives next 1030
     * and expires 1230. Other types start on the next tick and expire after their duration. An
     * effect cloud is spawned only as a visual; if spawning fails, visual stays null.
     */
    private static void schedule(ServerLevel level, Mob source, LivingEntity direct, Vec3 point,
                                 ImpactSpec.Result r) {
        Ledger ledger = ledger(level);
        List<Pulse> list = ledger.pulses;
        if (list.size() >= 256) {
            return;
        }
        long now = level.m_46467_();
        UUID visual = null;
        if (r.type() == ImpactSpec.Type.EFFECT_CLOUD) {
            AreaEffectCloud cloud = new AreaEffectCloud(level, point.f_82479_, point.f_82480_, point.f_82481_);
            cloud.m_19718_(source);
            cloud.m_19712_((float) Math.max(0.1, r.radius()));
            cloud.m_19734_(AbilitySpec.secondsToTicks(r.durationSeconds()));
            cloud.m_19740_(0);
            cloud.m_19738_(0.0F);
            cloud.m_19724_(ParticleTypes.f_123811_);
            if (level.m_7967_(cloud)) {
                visual = cloud.m_20148_();
            }
        }
        long next = now + (r.type() == ImpactSpec.Type.DELAYED_EXPLOSION
                ? (long) Math.ceil(r.delaySeconds() * 20.0) : 1L);
        list.add(new Pulse(source.m_20148_(), direct == null ? null : direct.m_20148_(), point,
                r, next,
                r.type() == ImpactSpec.Type.DELAYED_EXPLOSION
                        ? next + 200L
                        : now + AbilitySpec.secondsToTicks(r.durationSeconds()),
                visual, 1, DEPTH.get(), now));
        ImpactVisuals.indicator(level, point, r);
        ledger.m_77762_();
    }

    /**
     * Types that emit one summon or projectile at a time rather than applying an area effect.
     */
    private static boolean sequence(ImpactSpec.Type type) {
        return type == ImpactSpec.Type.SUMMON || type == ImpactSpec.Type.TEMPORARY_SUMMON
                || type == ImpactSpec.Type.SECONDARY_PROJECTILES;
    }

    /**
     * The window resets whenever the game time changes, so the 33rd call within the same tick
     * returns false. Sequence emission therefore stops and leaves the rest for a later pulse.
     */
    private static boolean emitBudget(ServerLevel level) {
        long[] budget = EMITS.computeIfAbsent(level, ignored -> new long[] {Long.MIN_VALUE, 0});
        if (budget[0] != level.m_46467_()) {
            budget[0] = level.m_46467_();
            budget[1] = 0;
        }
        if (budget[1] >= 32L) {
            return false;
        }
        budget[1]++;
        return true;
    }

    /**
     * With no initial delay, emission starts at once. If the interval is 0, all count emissions
     * are tried now (as budget allows); otherwise only one is. For example, count 5 with interval
     * 0.5 s emits one now and saves a pulse for 4 at now+10 that expires at now+1250 (10*4+1200
     * after its start). With an initial delay of 2 s, nothing emits now and all 5 wait until
     * now+40.
     */
    private static void sequence(ServerLevel level, Mob source, LivingEntity direct, Vec3 point,
                                 ImpactSpec.Result r) {
        if (r.type() == ImpactSpec.Type.SECONDARY_PROJECTILES
                && DEPTH.get() >= 3) {
            return;
        }
        long now = level.m_46467_();
        int remaining = r.count();
        long at = now + (long) Math.ceil(r.tuning().initialDelaySeconds() * 20.0);
        if (r.tuning().initialDelaySeconds() == 0.0) {
            int first = r.tuning().spawnIntervalSeconds() == 0.0 ? remaining : 1;
            for (int i = 0; i < first && emitBudget(level); i++) {
                emitOne(level, source, direct, point, r, DEPTH.get(), r.count() - remaining);
                remaining--;
            }
            // The next start is at least one tick ahead, even when the interval is 0 and the
            // budget ran out.
            at = now + Math.max(1L, (long) Math.ceil(r.tuning().spawnIntervalSeconds() * 20.0));
        }
        if (remaining > 0) {
            Ledger ledger = ledger(level);
            if (ledger.pulses.size() < 256) {
                ledger.pulses.add(new Pulse(source.m_20148_(),
                        direct == null ? null : direct.m_20148_(), point, r, at,
                        at + Math.max(1L, (long) Math.ceil(r.tuning().spawnIntervalSeconds() * 20.0)) * remaining + 1200L,
                        null, remaining, DEPTH.get(), now));
                ledger.m_77762_();
            }
        }
    }

    /**
     * Each emission replays the activation visual. Non-secondary types summon one entity through
     * SkillRuntime, and SUMMON marks the summon as persistent.
     */
    private static void emitOne(ServerLevel level, Mob source, LivingEntity direct, Vec3 point,
                                ImpactSpec.Result r, int depth, int index) {
        ImpactVisuals.activation(level, point, r);
        if (r.type() != ImpactSpec.Type.SECONDARY_PROJECTILES) {
            SkillRuntime.summonAt(source, new SkillSpec.Summon(
                    r.registryId(), 1, 0.05, r.durationSeconds(),
                    r.type() == ImpactSpec.Type.SUMMON), direct, point);
            return;
        }
        List<LivingEntity> chosen = targets(level, source, direct, point, r, true);
        if (chosen.isEmpty() || depth >= 3) {
            return;
        }
        // index rotates through the nearest-first targets: with 3 targets, index 4 picks the
        // second nearest.
        LivingEntity target = chosen.get(Math.floorMod(index, chosen.size()));
        ImpactTuning.Secondary s = r.tuning().secondary();
        // The new projectile carries depth+1, which impact later reads back into DEPTH, so a chain
        // stops at generation 3.
        IndependentProjectiles.impactSecondary(source, target,
                new AbilitySpec.ProjectileRule(r.key(), r.registryId(), true, 1.0, 1, 1, 128.0,
                        s.speed(), s.inaccuracy(), r.power(), s.entityData(), s.impact()),
                point.m_82520_(0.0, 0.15, 0.0), depth + 1, s.lifetimeSeconds());
    }

    /**
     * Per-level tracked projectile UUIDs mapped to their expiry game time.
     */
    private static final Map<ServerLevel, Map<UUID, Long>> PROJECTILES = new WeakHashMap<>();

    /**
     * Only projectiles carrying PROJECTILE_EXPIRES are tracked. Once 2048 are tracked in a level,
     * further ones are refused entry by canceling the join.
     */
    @SubscribeEvent
    public static void projectileJoined(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof Projectile shot
                && shot.getPersistentData().m_128441_(PROJECTILE_EXPIRES)) {
            var shots = PROJECTILES.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
            if (shots.size() >= 2048) {
                event.setCanceled(true);
                return;
            }
            shots.put(shot.m_20148_(), shot.getPersistentData().m_128454_(PROJECTILE_EXPIRES));
        }
    }

    /**
     * Unloaded projectiles stay tracked until their expiry passes and are then forgotten without
     * touching the entity. Dead or removed ones are dropped, and a paused one has its expiry
     * pushed back one tick per tick.
     */
    private static void expireProjectiles(ServerLevel level) {
        var shots = PROJECTILES.get(level);
        if (shots == null) {
            return;
        }
        shots.entrySet().removeIf(entry -> {
            var entity = level.m_8791_(entry.getKey());
            if (entity == null) {
                return level.m_46467_() > entry.getValue();
            }
            if (!entity.m_6084_() || entity.m_213877_()) {
                return true;
            }
            if (MagePreviewService.paused(entity)) {
                entry.setValue(entry.getValue() + 1L);
                return false;
            }
            if (level.m_46467_() >= entry.getValue()) {
                entity.m_146870_();
                return true;
            }
            return false;
        });
    }

    /**
     * Runs only in the END phase on server levels, expiring projectiles before processing pulses.
     */
    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.level instanceof ServerLevel level)) {
            return;
        }
        expireProjectiles(level);
        Ledger ledger = PULSES.get(level);
        if (ledger == null || ledger.pulses.isEmpty()) {
            return;
        }
        List<Pulse> list = ledger.pulses;
        long now = level.m_46467_();
        int budget = 32;
        // Iterating a copy lets the loop edit the live list; the contains check skips any entry no
        // longer in it.
        for (Pulse original : List.copyOf(list)) {
            if (!list.contains(original)) {
                continue;
            }
            Pulse pulse = original;
            Entity entity = level.m_8791_(pulse.source);
            // A pulse whose source is not loaded waits; it is only dropped, and its cloud removed,
            // once its expiry passes.
            if (entity == null) {
                if (now > pulse.expires) {
                    cleanup(level, pulse);
                    list.remove(pulse);
                    ledger.m_77762_();
                }
                continue;
            }
            // While the source is paused, next, expires and any real lastVisual shift by one tick,
            // so the schedule freezes without running.
            if (MagePreviewService.paused(entity)) {
                list.set(list.indexOf(original), new Pulse(
                        pulse.source, pulse.direct, pulse.point, pulse.rule,
                        pulse.next + 1L, pulse.expires + 1L, pulse.visual,
                        pulse.remaining, pulse.depth,
                        pulse.lastVisual == Long.MIN_VALUE ? pulse.lastVisual : pulse.lastVisual + 1L));
                continue;
            }
            // An invalid, dead or non-offensive source, or a passed expiry, ends the pulse and its
            // cloud.
            if (!(entity instanceof Mob source) || !source.m_6084_()
                    || !AbilitySafety.offensive(source) || now > pulse.expires) {
                cleanup(level, pulse);
                list.remove(pulse);
                ledger.m_77762_();
                continue;
            }
            // The indicator refresh period is the refresh time times 20 rounded up, at least 2
            // ticks: 0.25 s gives 5 and 0 gives 2.
            long period = Math.max(2L, (long) Math.ceil(
                    pulse.rule.tuning().visual().refreshSeconds() * 20.0));
            if (now - pulse.lastVisual >= period || pulse.lastVisual == Long.MIN_VALUE) {
                ImpactVisuals.indicator(level, pulse.point, pulse.rule);
                pulse = new Pulse(pulse.source, pulse.direct, pulse.point, pulse.rule,
                        pulse.next, pulse.expires, pulse.visual, pulse.remaining,
                        pulse.depth, now);
                list.set(list.indexOf(original), pulse);
            }
            // The budget is only consumed by due pulses because of short-circuiting; at most 32
            // due pulses run per tick, and the rest retry next tick.
            if (now < pulse.next || budget-- <= 0) {
                continue;
            }
            // A direct target that has since despawned becomes null, leaving only area selection.
            Entity direct = pulse.direct == null ? null : level.m_8791_(pulse.direct);
            LivingEntity target = direct instanceof LivingEntity living ? living : null;
            // Loading the pulse's own depth lets secondaries emitted later keep the generation
            // they were scheduled with.
            int previous = DEPTH.get();
            DEPTH.set(pulse.depth);
            try {
                if (sequence(pulse.rule.type())) {
                    // Emission indexes continue from where the earlier emissions stopped, so the
                    // rotation in emitOne carries on across pulses.
                    int count = pulse.rule.tuning().spawnIntervalSeconds() == 0.0
                            ? pulse.remaining : 1;
                    int emitted = 0;
                    for (int i = 0; i < count && emitBudget(level); i++) {
                        emitOne(level, source, target, pulse.point, pulse.rule,
                                pulse.depth, pulse.rule.count() - pulse.remaining + emitted);
                        emitted++;
                    }
                    // The pulse is replaced by one holding the unemitted remainder, keeping the
                    // original expiry.
                    list.remove(pulse);
                    int left = pulse.remaining - emitted;
                    if (left > 0) {
                        list.add(new Pulse(pulse.source, pulse.direct, pulse.point,
                                pulse.rule, now + Math.max(1L, (long) Math.ceil(
                                pulse.rule.tuning().spawnIntervalSeconds() * 20.0)),
                                pulse.expires, pulse.visual, left, pulse.depth, pulse.lastVisual));
                    }
                } else {
                    // Zone pulses fire, then re-queue after their interval while before expiry; a
                    // delayed explosion fires once and then removes its cloud.
                    execute(level, source, target, pulse.point, pulse.rule);
                    list.remove(pulse);
                    if (pulse.rule.type() != ImpactSpec.Type.DELAYED_EXPLOSION
                            && now < pulse.expires) {
                        list.add(new Pulse(pulse.source, pulse.direct, pulse.point, pulse.rule,
                                now + AbilitySpec.secondsToTicks(pulse.rule.intervalSeconds()),
                                pulse.expires, pulse.visual, 1, pulse.depth, pulse.lastVisual));
                    } else {
                        cleanup(level, pulse);
                    }
                }
            } finally {
                if (previous == 0) {
                    DEPTH.remove();
                } else {
                    DEPTH.set(previous);
                }
            }
            // The ledger is marked dirty after every due pulse that ran, since each one edits the
            // list.
            ledger.m_77762_();
        }
    }

    /**
     * Only effect clouds are removed here; a pulse without a cloud needs no cleanup.
     */
    private static void cleanup(ServerLevel l, Pulse p) {
        if (p.visual != null && l.m_8791_(p.visual) instanceof AreaEffectCloud c) {
            c.m_146870_();
        }
    }

    /**
     * Drops all per-level caches on unload; the ledger itself persists through the level's saved
     * data.
     */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload e) {
        if (e.getLevel() instanceof ServerLevel level) {
            PULSES.remove(level);
            EMITS.remove(level);
            PROJECTILES.remove(level);
            ImpactVisuals.forget(level);
        }
    }

    /**
     * The direction is horizontal from center to the entity, scaled by force and reversed for
     * pull, with a fixed upward component of 0.1.
     */
    private static void push(LivingEntity e, Vec3 center, double force, boolean pull) {
        Vec3 v = e.m_20182_().m_82546_(center).m_82542_(1.0, 0.0, 1.0).m_82541_()
                .m_82490_(pull ? -force : force);
        e.m_5997_(v.f_82479_, 0.1, v.f_82481_);
        e.f_19864_ = true;
    }

    /**
     * Particle count is capped at 64 per call, whatever count the rule gives.
     */
    private static void visual(ServerLevel l, Vec3 p, SimpleParticleType particle, int count) {
        l.m_8767_(particle, p.f_82479_, p.f_82480_, p.f_82481_, Math.min(64, count),
                0.25, 0.15, 0.25, 0.02);
    }

    private static void sound(ServerLevel l, Vec3 p, SoundEvent sound) {
        l.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_, sound,
                SoundSource.HOSTILE, 1.0F, 1.0F);
    }

    /**
     * Block changes need the rule flag, the mob's template behavior and the level game rule all
     * enabled.
     */
    private static boolean blocksAllowed(ServerLevel level, Mob source, ImpactSpec.Result r) {
        return r.blockChanges()
                && NativeTemplateSettings.behavior(source).mobGriefing()
                && level.m_46469_().m_46207_(GameRules.f_46132_);
    }

    /**
     * Scans a cube of radius at most 4 but keeps only positions inside the sphere, skipping
     * unloaded positions, positions outside height limits and block entities, with at most 64
     * changes. Fire mode places temporary blocks in empty spots where they can stay, lasting the
     * rule's duration. Break mode destroys blocks of tier 1 up to min(5, level): level 2 breaks
     * tiers 1 and 2 but not 3, and tier 0 is never broken.
     */
    private static void terrain(ServerLevel level, Mob source, Vec3 point, ImpactSpec.Result r, boolean fire) {
        if (!blocksAllowed(level, source, r)) {
            return;
        }
        BlockPos center = BlockPos.m_274446_(point);
        int radius = Math.min(4, (int) Math.ceil(r.radius()));
        int budget = 64;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -radius, -radius),
                center.m_7918_(radius, radius, radius))) {
            if (budget <= 0) {
                break;
            }
            if (!level.m_46805_(pos) || level.m_151570_(pos)
                    || pos.m_123331_(center) > r.radius() * r.radius()
                    || level.m_7702_(pos) != null) {
                continue;
            }
            if (fire) {
                if (level.m_8055_(pos).m_60795_()
                        && Blocks.f_50083_.m_49966_().m_60710_(level, pos)) {
                    ImpactTerrain.temporary(level, pos, Blocks.f_50083_.m_49966_(),
                            level.m_46467_() + AbilitySpec.secondsToTicks(r.durationSeconds()));
                    budget--;
                }
                continue;
            }
            int tier = BreakingRules.tier(level, pos);
            if (tier > 0 && tier <= Math.min(5, r.level())) {
                level.m_46953_(pos, true, source);
                budget--;
            }
        }
    }

    /**
     * Scans from two blocks above down to four below and stops at the first block whose collision
     * shape passes the check. The result keeps p's x and z and sets y from that block's y plus its
     * shape height, so it can lie above the original point; null means no surface in range.
     */
    private static Vec3 floor(ServerLevel level, Vec3 p) {
        BlockPos center = BlockPos.m_274446_(p);
        for (int dy = 2; dy >= -4; dy--) {
            BlockPos foot = center.m_7918_(0, dy, 0);
            if (!level.m_46805_(foot) || level.m_151570_(foot)) {
                continue;
            }
            BlockPos floor = foot.m_7495_();
            VoxelShape shape = level.m_8055_(floor).m_60812_(level, floor);
            if (!shape.m_83281_()) {
                return new Vec3(p.f_82479_, floor.m_123342_()
                        + shape.m_83297_(Direction.Axis.Y), p.f_82481_);
            }
        }
        return null;
    }

    /**
     * Moves the mob's box to the candidate feet and requires it to be inside the world border,
     * pass both level collision checks, and find at least one shape in the box shifted 0.05 down,
     * so there is something to stand on.
     */
    private static boolean safe(ServerLevel level, Mob mob, Vec3 feet) {
        AABB box = mob.m_20191_().m_82383_(feet.m_82546_(mob.m_20182_()));
        return level.m_6857_().m_61935_(box)
                && level.m_45756_(mob, box)
                && !level.m_46855_(box)
                && level.m_186434_(mob, box.m_82386_(0.0, -0.05, 0.0)).iterator().hasNext();
    }
}
