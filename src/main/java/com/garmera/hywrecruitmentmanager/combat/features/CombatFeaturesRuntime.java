/*
 * Runs the configurable combat features of managed mobs. On each living tick it fires the per-rule
 * activations and advances timed zones, delayed strikes, damage marks, channels, orbits and auras.
 * Damage, hurt, shield, death and leave events update resource counters and scale damage. Per-mob
 * runtime State sits in a weak cache: state() builds it lazily from the mob's persistent data, and
 * save() writes it back after most changes, so a reload or copyState() restores cooldowns,
 * resources and deferred effects. Two thread-locals mark damage that features deal themselves and
 * actions run on death. The event handlers skip that damage, and enemy tests switch to deathEnemy
 * during death actions.
 */
package com.garmera.hywrecruitmentmanager.combat.features;

import com.garmera.hywrecruitmentmanager.abilities.AbilityRuntime;
import com.garmera.hywrecruitmentmanager.abilities.AbilitySafety;
import com.garmera.hywrecruitmentmanager.abilities.NormalAttackPolicy;
import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.combat.CombatRules;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.ManagedDiplomacy;
import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec.AuraRule;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec.Result;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec.Rule;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec.Side;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec.Type;
import com.garmera.hywrecruitmentmanager.editor.data.FeatureTuning;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MageCasting;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.mage.PreviewClock;
import com.garmera.hywrecruitmentmanager.movement.MovementService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

import static com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec.ticks;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class CombatFeaturesRuntime {
    /**
     * Persistent-data key holding the serialized State of the mob itself, as written by save() and
     * read back by state().
     */
    public static final String STATE = "hyw_recruitment_manager:combat_features_state";
    /**
     * Holds the silence deadline on the silenced mob. The same key with the suffixes :types,
     * :visual, :taunt and :tauntUntil holds the silenced type list, the silencing rule's JSON, the
     * taunting entity's UUID and the taunt deadline.
     */
    public static final String SILENCED = "hyw_recruitment_manager:silenced_until";
    /**
     * Stored on the entity that carries the modifier. It maps each modifier UUID string to its
     * expiry, attribute id, amount and operation, so expireAttributes can remove the modifier on
     * time or restore it after the entity reloads.
     */
    private static final String TIMED_ATTRIBUTES = "hyw_recruitment_manager:feature_attributes";
    /**
     * Weak keys let a mob's cached State be dropped once nothing else references the mob. left()
     * and stop() also remove entries explicitly.
     */
    private static final Map<Mob, State> STATES = new WeakHashMap<>();
    /**
     * Refreshed on every tick from each mob's spec, so finalDefense and death only scan mobs that
     * have DAMAGE_BOND or SOULS enabled, never all entities.
     */
    private static final Set<Mob> BONDS = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<Mob> SOUL_COLLECTORS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Set only inside duringDeath(). While it names a mob, damage, effects and target tests for
     * that mob use deathEnemy and skip the offensive requirement.
     */
    private static final ThreadLocal<Mob> DEATH_SOURCE = new ThreadLocal<>();
    /**
     * Nesting depth of damage() calls on this thread. While it is above zero, internal() is true
     * and hit, hurt, finalDefense and shieldBlocked ignore the event, so feature damage cannot
     * trigger further features.
     */
    private static final ThreadLocal<Integer> INTERNAL = ThreadLocal.withInitial(() -> 0);
    /**
     * Types counted as offensive by enabledOffense and offensiveRange. The tick switch does not
     * consult this set.
     */
    private static final Set<Type> OFFENSE = EnumSet.of(Type.CHARGE, Type.COMBO,
            Type.DELAYED_STRIKE, Type.MARKS, Type.CHAIN, Type.COUNTER, Type.ENERGY, Type.TRAPS, Type.GRAB,
            Type.BREAKTHROUGH_CHARGE, Type.EXECUTE, Type.SOULS, Type.CHANNEL, Type.TAUNT,
            Type.ARMOR_BREAK, Type.DEATH_ABILITY, Type.SUMMONS, Type.DEBUFF_AURA, Type.BLEED,
            Type.MOVEMENT_PENALTY, Type.LEAP, Type.DECOY, Type.SLOW_TRAIL, Type.PROJECTILE_RAIN,
            Type.ORBIT, Type.CROSSFIRE, Type.DELAYED_ECHO, Type.SILENCE, Type.CHARGED_NEXT_ATTACK);
    /**
     * Types that need the surrounding entities. tick() runs one search with the largest areaRadius
     * among the enabled rules of these types, then filters the result per rule.
     */
    private static final Set<Type> NEARBY = EnumSet.of(Type.WAR_CRY, Type.RESCUE_ALLY,
            Type.ALLY_BARRIER, Type.ALLY_SWAP, Type.PACK, Type.TAUNT, Type.CLEANSE, Type.SILENCE,
            Type.BUFF_AURA, Type.DEBUFF_AURA);

    private CombatFeaturesRuntime() {}

    /**
     * Every deadline in State and in the silence tags is compared against this clock, and ticks()
     * values are added to it.
     */
    private static long now(Entity entity) { return PreviewClock.now(entity); }

    /**
     * A full silence needs an empty type list. A typed silence leaves this false, and only
     * silenced(mob, type) blocks the listed types.
     */
    public static boolean silenced(Mob mob) {
        return mob.getPersistentData().m_128454_(SILENCED) > now(mob)
                && mob.getPersistentData().m_128461_(SILENCED + ":types").isBlank();
    }
    /**
     * Each comma-separated entry is trimmed before comparison. For example, with types "CHARGE,
     * LEAP" the type LEAP is silenced and FURY is not. A blank list silences every type until the
     * deadline.
     */
    public static boolean silenced(Mob mob, Type type) {
        return mob.getPersistentData().m_128454_(SILENCED) > now(mob)
                && (mob.getPersistentData().m_128461_(SILENCED + ":types").isBlank()
                || Arrays.stream(mob.getPersistentData().m_128461_(SILENCED + ":types").split(","))
                .map(String::trim).anyMatch(type.name()::equals));
    }
    /**
     * Returns the taunting entity only while the taunt deadline is ahead and that entity still
     * resolves in the level as a living enemy. Otherwise it returns null, and the mob chooses
     * targets normally.
     */
    public static LivingEntity forcedTarget(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        if (data.m_128454_(SILENCED + ":tauntUntil") > now(mob) && data.m_128403_(SILENCED + ":taunt")) {
            Entity entity = ((ServerLevel) mob.m_9236_()).m_8791_(data.m_128342_(SILENCED + ":taunt"));
            return entity instanceof LivingEntity living && AbilitySafety.enemy(mob, living) ? living : null;
        }
        return null;
    }

    /**
     * Replaces any target change with the taunting entity. Unmanaged mobs, mobs in ordinary
     * movement and mobs in cease-fire stance are left alone, so those modes keep their own
     * targeting.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void tauntedTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel)
                || !NativeTemplateSettings.managed(mob) || CombatService.ordinaryMovement(mob)
                || CombatService.stance(mob) == CombatStance.CEASE_FIRE) return;
        LivingEntity forced = forcedTarget(mob);
        if (forced != null) event.setNewTarget(forced);
    }

    /**
     * True only while duringDeath() is running an action for this very mob on the current thread.
     */
    public static boolean deathActive(Mob mob) { return DEATH_SOURCE.get() == mob; }
    /**
     * Saves and restores the previous value, so a nested death action for another mob does not
     * clear the outer one. The slot is removed rather than set to null when there was no outer
     * value.
     */
    static void duringDeath(Mob mob, Runnable action) {
        Mob previous = DEATH_SOURCE.get();
        DEATH_SOURCE.set(mob);
        try { action.run(); }
        finally { if (previous == null) DEATH_SOURCE.remove(); else DEATH_SOURCE.set(previous); }
    }
    /**
     * Enemy test used for death actions, where the living-mob offensive checks no longer apply. It
     * first rejects the source itself, targets failing the two entity-state checks, and friendly
     * targets. A non-null managed alliance answer wins next, then a non-null wild alliance answer,
     * where true means allied. Only when both are unknown does it fall back to current target,
     * relation helper or the Enemy marker.
     */
    public static boolean deathEnemy(Mob source, LivingEntity target) {
        if (target == source || target.m_5833_()
                || target instanceof Player player && player.m_7500_()
                || AbilitySafety.friendly(source, target)) return false;
        Boolean managed = ManagedDiplomacy.alliance(source, target);
        if (managed != null) return !managed;
        Boolean normal = ManagedDiplomacy.normalWildAlliance(source, target);
        if (normal != null) return !normal;
        return CombatService.currentTarget(source) == target
                || ServerRelationHelper.isEnemyRelation(source, target)
                || target instanceof Enemy;
    }
    /**
     * Beyond AbilitySafety.enemy it demands actual engagement: the current target, an explicit
     * attack, or automatic engagement under the mob's stance. Area features therefore spare
     * hostile entities the mob is not fighting.
     */
    private static boolean enemy(Mob source, LivingEntity target) {
        return target != null && AbilitySafety.enemy(source, target)
                && (CombatService.currentTarget(source) == target
                || CombatService.explicitlyAttacking(source, target)
                || CombatRules.automatic(source, target, CombatService.stance(source)));
    }
    public static boolean enabledOffense(Mob mob) {
        return NativeTemplateSettings.features(mob).rules().stream()
                .anyMatch(r -> r.enabled() && OFFENSE.contains(r.type()));
    }
    /**
     * Smallest range among enabled offensive rules, or 0 when there are none. For example, CHARGE
     * at 8 and CHAIN at 12 give 8.
     */
    public static double offensiveRange(Mob mob) {
        return NativeTemplateSettings.features(mob).rules().stream()
                .filter(r -> r.enabled() && OFFENSE.contains(r.type()))
                .mapToDouble(Rule::range).min().orElse(0);
    }
    /**
     * Carries feature state from one mob to its replacement. The cached State is flushed first so
     * the copied tag is current, and each listed key is copied as a deep copy when present.
     */
    public static void copyState(Mob previous, Mob replacement) {
        if (previous.m_9236_() instanceof ServerLevel) {
            State cached = STATES.get(previous);
            if (cached != null) save(previous, cached);
        }
        CompoundTag old = previous.getPersistentData();
        for (String key : new String[] {STATE, SILENCED, SILENCED + ":types", SILENCED + ":visual",
                SILENCED + ":taunt", SILENCED + ":tauntUntil", TIMED_ATTRIBUTES, "hyw_recruitment_manager:aura_grants"})
            if (old.m_128441_(key)) replacement.getPersistentData().m_128365_(key, old.m_128423_(key).m_6426_());
        // When the replacement is a different entity, the stored aura bookkeeping is discarded,
        // because its recipients and ledger entries belong to the previous mob.
        if (previous != replacement && !previous.m_20148_().equals(replacement.m_20148_()))
            replacement.getPersistentData().m_128469_(STATE).m_128473_("auras");
        // Evicts any cached State of the replacement, so its next state() call rebuilds from the
        // copied tag instead of stale memory.
        if (replacement.m_9236_() instanceof ServerLevel) STATES.remove(replacement);
    }

    /**
     * Lazily creates the cached State from the STATE tag. Counters are capped at 4096, uses at no
     * less than 0, and stored damage to 0..1,000,000, so a corrupted tag cannot yield huge values.
     */
    private static State state(Mob mob) {
        return STATES.computeIfAbsent(mob, ignored -> {
            State state = new State();
            CompoundTag tag = mob.getPersistentData().m_128469_(STATE);
            for (Type type : Type.values()) {
                if (tag.m_128441_(type.name())) state.ready.put(type, tag.m_128454_(type.name()));
                if (tag.m_128471_("once:" + type.name())) state.once.add(type);
            }
            state.hits = Math.min(4096, tag.m_128451_("hits"));
            state.energy = Math.min(4096, tag.m_128451_("energy"));
            state.souls = Math.min(4096, tag.m_128451_("souls"));
            state.streak = Math.min(4096, tag.m_128451_("streak"));
            // Without a saved lastHit, the value is back-dated by one CHARGED_NEXT_ATTACK
            // interval. The first qualifying hit after loading then already counts as rested. For
            // example, with an interval of 100 clock units at now 500, lastHit becomes 400, and
            // 500 - 400 >= 100.
            state.lastHit = tag.m_128441_("lastHit") ? tag.m_128454_("lastHit")
                    : now(mob) - ticks(NativeTemplateSettings.features(mob).rule(Type.CHARGED_NEXT_ATTACK).intervalSeconds());
            state.streakUntil = tag.m_128454_("streakUntil");
            state.stored = Math.max(0, Math.min(1_000_000, tag.m_128459_("stored")));
            if (tag.m_128441_("territoryX")) {
                state.territory = new Vec3(tag.m_128459_("territoryX"), tag.m_128459_("territoryY"), tag.m_128459_("territoryZ"));
            }
            CompoundTag usedTag = tag.m_128469_("uses");
            for (Type type : Type.values()) state.uses.put(type, Math.max(0, usedTag.m_128451_(type.name())));
            for (Type type : Type.values()) state.resourceTimes.put(type, tag.m_128469_("resourceTimes").m_128454_(type.name()));
            state.storedAt = tag.m_128454_("storedAt");
            state.restedRemaining = tag.m_128451_("restedRemaining");
            if (tag.m_128403_("resourceTarget")) state.resourceTarget = tag.m_128342_("resourceTarget");
            // Indices of PHASES entries that already fired. Keeping them stops a phase from firing
            // again after a reload.
            for (int phase : tag.m_128465_("phases")) state.phases.add(phase);
            loadDeferred(mob, state, tag);
            return state;
        });
    }
    /**
     * Rebuilds the whole tag from scratch on each call. The dimension string lets loadDeferred
     * drop positional entries when the mob is read in another dimension. Channel and orbit fields
     * are not written, so a reload ends them.
     */
    private static void save(Mob mob, State state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("dimension", mob.m_9236_().m_46472_().m_135782_().toString());
        state.ready.forEach((type, value) -> tag.m_128356_(type.name(), value));
        state.once.forEach(type -> tag.m_128379_("once:" + type.name(), true));
        tag.m_128405_("hits", state.hits);
        tag.m_128405_("energy", state.energy);
        tag.m_128405_("souls", state.souls);
        tag.m_128405_("streak", state.streak);
        tag.m_128356_("lastHit", state.lastHit);
        tag.m_128356_("streakUntil", state.streakUntil);
        tag.m_128347_("stored", state.stored);
        if (state.territory != null) {
            tag.m_128347_("territoryX", state.territory.f_82479_);
            tag.m_128347_("territoryY", state.territory.f_82480_);
            tag.m_128347_("territoryZ", state.territory.f_82481_);
        }
        CompoundTag uses = new CompoundTag();
        state.uses.forEach((type, amount) -> uses.m_128405_(type.name(), amount));
        tag.m_128365_("uses", uses);
        CompoundTag resourceTimes = new CompoundTag();
        state.resourceTimes.forEach((type, value) -> resourceTimes.m_128356_(type.name(), value));
        tag.m_128365_("resourceTimes", resourceTimes);
        tag.m_128356_("storedAt", state.storedAt);
        tag.m_128405_("restedRemaining", state.restedRemaining);
        if (state.resourceTarget != null) tag.m_128362_("resourceTarget", state.resourceTarget);
        tag.m_128385_("phases", state.phases.stream().mapToInt(Integer::intValue).toArray());
        saveDeferred(state, tag);
        mob.getPersistentData().m_128365_(STATE, tag);
    }
    /**
     * A type with no entry in ready counts as 0, so a rule that has never been used is immediately
     * available.
     */
    private static boolean ready(State state, Rule rule, long now) {
        return now >= state.ready.getOrDefault(rule.type(), 0L);
    }

    /**
     * Stores the full rule as JSON, so a deferred effect keeps the parameters it was created with.
     * Pending entries put their firing time in "expires" and 0 in "next".
     */
    private static CompoundTag deferred(Rule rule, Vec3 position, long expires, long next, UUID target) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("rule", TemplateCodec.GSON.toJson(rule));
        tag.m_128347_("x", position.f_82479_);
        tag.m_128347_("y", position.f_82480_);
        tag.m_128347_("z", position.f_82481_);
        tag.m_128356_("expires", expires);
        tag.m_128356_("next", next);
        if (target != null) tag.m_128362_("target", target);
        return tag;
    }
    /**
     * Writes pending strikes, zones and damage marks as lists, plus marks, adaptive defense
     * counters and aura bookkeeping, into the same tag that save() fills.
     */
    private static void saveDeferred(State state, CompoundTag tag) {
        ListTag pending = new ListTag();
        for (Pending entry : state.pending)
            pending.add(deferred(entry.rule(), entry.position(), entry.ready(), 0L, entry.target()));
        tag.m_128365_("pending", pending);
        ListTag zones = new ListTag();
        for (Zone zone : state.zones)
            zones.add(deferred(zone.rule(), zone.position(), zone.expires(), zone.next(), null));
        tag.m_128365_("zones", zones);
        ListTag damage = new ListTag();
        // Damage marks also carry their stack count, which loadDeferred raises to at least 1.
        for (Mark mark : state.damageMarks.values()) {
            CompoundTag entry = deferred(mark.rule(), mark.position(), mark.expires(), mark.next(), mark.target());
            entry.m_128405_("stacks", mark.stacks());
            damage.add(entry);
        }
        tag.m_128365_("damageMarks", damage);
        CompoundTag marks = new CompoundTag();
        state.marks.forEach((id, count) -> marks.m_128405_(id.toString(), count));
        tag.m_128365_("marks", marks);
        CompoundTag types = new CompoundTag();
        // Each damage-type counter is written together with its own expiry. Both maps are restored
        // as a pair.
        state.defenseCounts.forEach((key, count) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("count", count);
            entry.m_128356_("expires", state.defenseExpiry.getOrDefault(key, 0L));
            types.m_128365_(key, entry);
        });
        tag.m_128365_("defenseTypes", types);
        tag.m_128359_("defenseType", state.damageType);
        tag.m_128405_("defenseHits", state.defenseHits);
        tag.m_128356_("defenseUntil", state.defenseUntil);
        CompoundTag auras = new CompoundTag();
        // Each aura key stores its current recipients, whether leaving the radius removes the
        // effect, and the next refresh time.
        state.auraRecipients.forEach((key, recipients) -> {
            CompoundTag entry = new CompoundTag();
            ListTag members = new ListTag();
            for (UUID member : recipients) {
                CompoundTag value = new CompoundTag();
                value.m_128362_("id", member);
                members.add(value);
            }
            entry.m_128365_("members", members);
            entry.m_128379_("exit", state.auraExit.contains(key));
            entry.m_128356_("ready", state.auraReady.getOrDefault(key, 0L));
            auras.m_128365_(key, entry);
        });
        tag.m_128365_("auras", auras);
        CompoundTag auraSounds = new CompoundTag();
        state.auraSoundReady.forEach((type, deadline) -> auraSounds.m_128356_(type.name(), deadline));
        tag.m_128365_("auraSounds", auraSounds);
    }
    /**
     * Reads back what saveDeferred wrote under fixed caps: 64 defense types, 32 marks, 32 auras
     * with up to 128 members each, and 32 entries per list. Rule JSON over 65,536 characters is
     * skipped. A malformed entry only skips itself, because of the catch blocks.
     */
    private static void loadDeferred(Mob source, State state, CompoundTag tag) {
        CompoundTag types = tag.m_128469_("defenseTypes");
        for (String key : types.m_128431_().stream().limit(64).toList()) {
            CompoundTag entry = types.m_128469_(key);
            state.defenseCounts.put(key, Math.max(0, Math.min(4096, entry.m_128451_("count"))));
            state.defenseExpiry.put(key, entry.m_128454_("expires"));
        }
        state.damageType = tag.m_128461_("defenseType");
        state.defenseHits = Math.max(0, Math.min(4096, tag.m_128451_("defenseHits")));
        state.defenseUntil = tag.m_128454_("defenseUntil");
        CompoundTag marks = tag.m_128469_("marks");
        // Mark keys that are not valid UUID strings throw and are ignored.
        for (String key : marks.m_128431_().stream().limit(32).toList()) {
            try {
                state.marks.put(UUID.fromString(key), Math.max(0, Math.min(4096, marks.m_128451_(key))));
            } catch (IllegalArgumentException ignored) {}
        }
        // Positional state saved in another dimension is dropped.
        if (tag.m_128441_("dimension")
                && !tag.m_128461_("dimension").equals(source.m_9236_().m_46472_().m_135782_().toString())) {
            state.territory = null;
            return;
        }
        // Aura sound deadlines are restored only for BUFF_AURA and DEBUFF_AURA, the types that
        // save entries here.
        for (Type type : new Type[] {Type.BUFF_AURA, Type.DEBUFF_AURA})
            if (tag.m_128469_("auraSounds").m_128441_(type.name()))
                state.auraSoundReady.put(type, tag.m_128469_("auraSounds").m_128454_(type.name()));
        CompoundTag auras = tag.m_128469_("auras");
        for (String key : auras.m_128431_().stream().limit(32).toList()) {
            // Keys over 100 characters are ignored. Valid keys have the form TYPE:auraKey, as
            // built in aura().
            if (key.length() > 100) continue;
            CompoundTag entry = auras.m_128469_(key);
            Set<UUID> recipients = new HashSet<>();
            ListTag members = entry.m_128437_("members", 10);
            for (int i = 0; i < Math.min(128, members.size()); i++)
                if (members.m_128728_(i).m_128403_("id")) recipients.add(members.m_128728_(i).m_128342_("id"));
            state.auraRecipients.put(key, recipients);
            state.auraReady.put(key, entry.m_128454_("ready"));
            if (entry.m_128471_("exit")) state.auraExit.add(key);
        }
        // Pending strikes load whatever their time, so an overdue one fires on the next advance().
        // Zones and damage marks must still be unexpired. An entry whose type does not match its
        // list is dropped.
        for (String listName : new String[] {"pending", "zones", "damageMarks"}) {
            ListTag list = tag.m_128437_(listName, 10);
            for (int i = 0; i < Math.min(32, list.size()); i++) {
                try {
                    CompoundTag entry = list.m_128728_(i);
                    String raw = entry.m_128461_("rule");
                    if (raw.length() > 65_536) continue;
                    Rule rule = TemplateCodec.GSON.fromJson(raw, Rule.class);
                    // Entries whose rule type is now disabled in the mob's template are discarded
                    // instead of resumed.
                    if (rule == null || !NativeTemplateSettings.features(source).enabled(rule.type())) continue;
                    Vec3 position = new Vec3(entry.m_128459_("x"), entry.m_128459_("y"), entry.m_128459_("z"));
                    // Non-finite coordinates would poison later distance maths, so such entries
                    // are skipped.
                    if (!Double.isFinite(position.f_82479_) || !Double.isFinite(position.f_82480_)
                            || !Double.isFinite(position.f_82481_)) continue;
                    long expires = entry.m_128454_("expires");
                    long next = entry.m_128454_("next");
                    UUID target = entry.m_128403_("target") ? entry.m_128342_("target") : null;
                    if (listName.equals("pending") && (rule.type() == Type.DELAYED_STRIKE
                            || rule.type() == Type.DELAYED_ECHO)) {
                        state.pending.add(new Pending(rule.type(), rule, position, expires, target));
                    } else if (listName.equals("zones") && (rule.type() == Type.TRAPS
                            || rule.type() == Type.SLOW_TRAIL) && expires > now(source)) {
                        state.zones.add(new Zone(rule.type(), rule, position, expires, next));
                    } else if (listName.equals("damageMarks") && target != null && (rule.type() == Type.BLEED
                            || rule.type() == Type.MOVEMENT_PENALTY) && expires > now(source)) {
                        // Uses the same TYPE:uuid key as hit(), so a new BLEED or MOVEMENT_PENALTY
                        // hit on the same target replaces the restored mark instead of adding a
                        // second one.
                        state.damageMarks.put(rule.type() + ":" + target, new Mark(rule.type(), rule, target,
                                position, expires, next, Math.max(1, entry.m_128451_("stacks"))));
                    }
                } catch (RuntimeException ignored) {}
            }
        }
    }

    /**
     * A single area strike that fires once its ready time is reached, optionally centred on its
     * target.
     */
    private record Pending(Type type, Rule rule, Vec3 position, long ready, UUID target) {}
    /**
     * A ground area that acts every time next is reached, until expires.
     */
    private record Zone(Type type, Rule rule, Vec3 position, long expires, long next) {}
    /**
     * A per-target periodic effect remembering the target's last checked position and its stack
     * count.
     */
    private record Mark(Type type, Rule rule, UUID target, Vec3 position, long expires, long next, int stacks) {}
    /**
     * Mutable runtime data for one mob, shared by tick, the event handlers and save().
     * channelUntil/channelPulse, orbitAt and the defense fields use the same clock as now().
     */
    private static final class State {
        final EnumMap<Type, Long> ready = new EnumMap<>(Type.class);
        final EnumSet<Type> once = EnumSet.noneOf(Type.class);
        final Map<UUID, Integer> marks = new HashMap<>(); final List<Pending> pending = new ArrayList<>();
        final List<Zone> zones = new ArrayList<>(); final Map<String, Mark> damageMarks = new HashMap<>();
        final Map<String, Set<UUID>> auraRecipients = new HashMap<>();
        final Set<String> auraExit = new HashSet<>(); final Map<String, Long> auraReady = new HashMap<>();
        final EnumMap<Type, Long> auraSoundReady = new EnumMap<>(Type.class);
        final EnumMap<Type, Integer> uses = new EnumMap<>(Type.class);
        final Map<String, Integer> defenseCounts = new HashMap<>();
        final Map<String, Long> defenseExpiry = new HashMap<>();
        int souls; final Set<Integer> phases = new HashSet<>(); long channelUntil; long channelPulse;
        Rule channelRule; UUID channelTarget; long orbitAt; Rule orbitRule; String damageType = ""; int hits;
        long lastHit; long streakUntil; int energy; int streak; double stored; UUID resourceTarget; long storedAt;
        final EnumMap<Type, Long> resourceTimes = new EnumMap<>(Type.class); int restedRemaining;
        Vec3 territory; int defenseHits; long defenseUntil;
    }

    /**
     * Puts a rule on cooldown after it has been used. It also applies the rule's attribute bonuses
     * and activation visual, then persists, so every successful use goes through the same side
     * effects.
     */
    private static void cooldown(Mob mob, State state, Rule rule) {
        attributeBonuses(mob, rule);
        FeatureVisuals.activation(mob, rule, mob.m_20182_());
        state.ready.put(rule.type(), now(mob) + ticks(rule.cooldownSeconds()));
        save(mob, state);
    }
    public static void reduceCooldowns(Mob mob, double fraction) {
        reduceCooldowns(mob, fraction, "ALL");
    }
    /**
     * Scales each remaining cooldown by 1 - fraction, with the fraction clamped to 0..1. For
     * example, fraction 0.25 on 100 units remaining gives ceil(75) = 75. Already expired entries
     * become now. The group picks FEATURES, PROJECTILES_POTIONS, SKILLS, SPELLS or ALL.
     */
    private static void reduceCooldowns(Mob mob, double fraction, String group) {
        fraction = Math.max(0, Math.min(1, fraction));
        State state = state(mob);
        long now = now(mob);
        double keep = 1 - fraction;
        if (group.equals("ALL") || group.equals("FEATURES"))
            state.ready.replaceAll((type, ready) -> now + (long) Math.ceil(Math.max(0, ready - now) * keep));
        save(mob, state);
        if (group.equals("ALL") || group.equals("PROJECTILES_POTIONS"))
            for (String key : new String[] {"hyw_recruitment_manager:ability_cooldowns"}) {
                CompoundTag tag = mob.getPersistentData().m_128469_(key);
                for (String id : new HashSet<>(tag.m_128431_()))
                    if (tag.m_128425_(id, 4))
                        tag.m_128356_(id, now + (long) Math.ceil(Math.max(0, tag.m_128454_(id) - now) * keep));
            }
        // Runs for every group, so AbilityRuntime re-reads the cooldown tag even when only skills
        // or spells changed.
        AbilityRuntime.invalidateCooldowns(mob);
        if (group.equals("ALL") || group.equals("SKILLS")) SkillRuntime.reduceCooldowns(mob, fraction);
        if (group.equals("ALL") || group.equals("SPELLS")) MageCasting.reduceCooldowns(mob, fraction);
    }
    public static boolean internal() { return INTERNAL.get() > 0; }
    /**
     * The single path for feature damage. It refuses zero amounts, sources that are neither
     * offensive nor in a death action, non-enemies under the applicable enemy test, and dead
     * targets. It caps the amount at 1,000,000 and returns whether the hurt call succeeded.
     */
    private static boolean damage(Mob source, LivingEntity target, double amount) {
        if (amount <= 0
                || !(deathActive(source) || AbilitySafety.offensive(source))
                || !(deathActive(source) ? deathEnemy(source, target) : AbilitySafety.enemy(source, target))
                || !target.m_6084_())
            return false;
        // Raises the depth instead of setting a flag, so nested feature damage restores the outer
        // level correctly. At depth zero the slot is removed.
        int previous = INTERNAL.get();
        INTERNAL.set(previous + 1);
        try {
            return NormalAttackPolicy.ability(() -> target.m_6469_(
                    source.m_269291_().m_269333_(source), (float) Math.min(1_000_000, amount)));
        } finally {
            if (previous == 0) INTERNAL.remove();
            else INTERNAL.set(previous);
        }
    }
    /**
     * Blocks charge, leap and swap while the mob fails the first state check, holds a position,
     * keeps formation or is in ordinary movement, so movement features never override those
     * orders.
     */
    private static boolean moveAllowed(Mob mob) {
        return !mob.m_20159_() && !MovementService.hasHoldOrder(mob)
                && !MovementService.isHoldingFormation(mob)
                && !CombatService.ordinaryMovement(mob);
    }
    /**
     * Compares squared distance with the squared range. For example, range 6 allows targets within
     * 36 squared units. The "sight" flag additionally requires line of sight. A null target fails
     * through AbilitySafety.enemy.
     */
    private static boolean opportunity(Mob source, LivingEntity target, Rule rule) {
        return AbilitySafety.offensive(source) && !silenced(source, rule.type())
                && AbilitySafety.enemy(source, target)
                && source.m_20280_(target) <= rule.range() * rule.range()
                && (!rule.tuning().flag("sight") || source.m_21574_().m_148306_(target));
    }
    /**
     * Every living entity in the sphere, including the source and allies, capped at 128. Callers
     * filter by side.
     */
    private static List<LivingEntity> nearby(Mob source, double radius) {
        return source.m_9236_().m_6443_(LivingEntity.class, source.m_20191_().m_82400_(radius),
                e -> e.m_6084_() && source.m_20280_(e) <= radius * radius).stream().limit(128).toList();
    }
    /**
     * Sphere around an arbitrary point containing only entities passing the enemy test (deathEnemy
     * during death actions), capped at 64 targets.
     */
    private static List<LivingEntity> enemies(Mob source, Vec3 point, double radius) {
        return source.m_9236_().m_6443_(LivingEntity.class, new AABB(point, point)
                .m_82400_(radius), e -> e.m_6084_() && e.m_20182_().m_82557_(point) <= radius * radius
                && (deathActive(source) ? deathEnemy(source, e) : enemy(source, e))).stream().limit(64).toList();
    }
    /**
     * Applies the same damage to each enemy in range. Each call goes through damage(), so its
     * checks apply per target.
     */
    private static void area(Mob source, Vec3 point, double radius, double amount) {
        for (LivingEntity target : enemies(source, point, radius)) damage(source, target, amount);
    }
    /**
     * Spawns eight particles of one of two kinds, chosen by hostile, slightly above the point.
     */
    private static void particle(Mob mob, Vec3 point, boolean hostile) {
        if (mob.m_9236_() instanceof ServerLevel level)
            level.m_8767_(hostile ? ParticleTypes.f_123808_ : ParticleTypes.f_123748_,
                    point.f_82479_, point.f_82480_ + .15, point.f_82481_, 8, .3, .2, .3, .01);
    }
    /**
     * Places 24 single particles at steps of PI/12, which covers the full circle, at the given
     * radius.
     */
    private static void ring(Mob mob, Vec3 point, double radius) {
        if (mob.m_9236_() instanceof ServerLevel level)
            for (int i = 0; i < 24; i++) {
                double angle = i * Math.PI / 12;
                level.m_8767_(ParticleTypes.f_123810_, point.f_82479_ + Math.cos(angle) * radius, point.f_82480_ + .1,
                        point.f_82481_ + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
            }
    }
    /**
     * Horizontal knockback away from the point. The power is capped at 2, a fixed 0.15 lift is
     * added, and the velocity change is flagged for syncing.
     */
    private static void push(LivingEntity target, Vec3 from, double power) {
        Vec3 direction = target.m_20182_().m_82546_(from).m_82542_(1, 0, 1).m_82541_();
        target.m_20256_(target.m_20184_().m_82549_(direction.m_82490_(Math.min(2, power)).m_82520_(0, .15, 0)));
        target.f_19864_ = true;
    }
    /**
     * Applies one effect, skipping harmful ones on friendly targets. Two effects are
     * special-cased: the first heals and the second deals damage, both scaled as 2^(level-1) with
     * the exponent capped at 17. Other effects the third branch accepts are applied once at once.
     * All remaining effects become a timed instance whose amplifier is level - 1, never below 0.
     */
    private static void effect(Mob source, LivingEntity target, MobEffect effect, int ticks, int level) {
        if (effect == null) return;
        if (effect.m_19483_() == MobEffectCategory.HARMFUL && AbilitySafety.friendly(source, target)) return;
        if (effect == MobEffects.f_19601_) {
            // The heal is 4 × 2^(level-1). For example, level 1 heals 4 and level 3 heals 16, and
            // the exponent cap of 17 keeps the maximum at 524,288.
            target.m_5634_(Math.min(1_000_000F, 4F * (float) Math.scalb(1.0, Math.min(17, level - 1))));
        } else if (effect == MobEffects.f_19602_) {
            // During a death action the damage goes straight into the hurt call. That skips
            // damage()'s enemy test and its internal marker. Otherwise damage() applies all its
            // checks.
            if (deathActive(source)) NormalAttackPolicy.ability(() -> target.m_6469_(
                    source.m_269291_().m_269333_(source),
                    Math.min(1_000_000F, 6F * (float) Math.scalb(1.0, Math.min(17, level - 1)))));
            else damage(source, target, Math.min(1_000_000F, 6F * (float) Math.scalb(1.0, Math.min(17, level - 1))));
        }
        else if (effect.m_8093_())
            NormalAttackPolicy.ability(() -> { effect.m_19461_(source, source, target, Math.max(0, level - 1), 1.0); return true; });
        else NormalAttackPolicy.ability(() -> target.m_147207_(new MobEffectInstance(effect, ticks, Math.max(0, level - 1)), source));
    }
    /**
     * A rule with configured bonuses applies those instead of the two fixed self-effects, which
     * then use the rule's duration and level.
     */
    private static void boost(Mob source, Rule rule) {
        if (!rule.tuning().bonuses().isEmpty()) {
            bonuses(source, source, rule, rule.tuning().bonuses());
            return;
        }
        effect(source, source, MobEffects.f_19600_, ticks(rule.durationSeconds()), rule.level());
        effect(source, source, MobEffects.f_19596_, ticks(rule.durationSeconds()), rule.level());
    }
    /**
     * Runs either the single result or the tuned result list. It reports true if any result
     * changed something, which callers use to decide whether to spend resources or start the
     * cooldown.
     */
    private static boolean release(Mob source, LivingEntity target, Vec3 point, Rule rule) {
        boolean changed = false;
        for (Result result : rule.tuning().results().isEmpty() ? List.of(rule.result())
                : rule.tuning().results())
            changed |= releaseResult(source, target, point, rule, result);
        return changed;
    }
    /**
     * STRIKE, PUSH, SUMMON and harmful EFFECT need an offensive source or a death action. HEAL,
     * STRIKE and PUSH report success even when nothing was in range. PROJECTILES succeeds only if
     * at least one shot fired.
     */
    private static boolean releaseResult(Mob source, LivingEntity target, Vec3 point,
            Rule rule, Result result) {
        if (result == Result.HEAL) {
            source.m_5634_((float) rule.power());
        } else if (result == Result.STRIKE) {
            if (!deathActive(source) && !AbilitySafety.offensive(source)) return false;
            area(source, point, rule.areaRadius(), rule.power());
            FeatureVisuals.burstArea(source, rule, point, rule.areaRadius());
            FeatureVisuals.activation(source, rule, point);
        } else if (result == Result.PUSH) {
            if (!deathActive(source) && !AbilitySafety.offensive(source)) return false;
            FeatureVisuals.burstArea(source, rule, point, rule.areaRadius());
            for (LivingEntity nearby : enemies(source, point, rule.areaRadius()))
                pushConfigured(nearby, point, rule);
        } else if (result == Result.EFFECT) {
            // Configured bonuses replace the single effect id and go out by side through
            // outcomeEffects.
            if (!rule.tuning().bonuses().isEmpty()) {
                outcomeEffects(source, point, rule);
                return true;
            }
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(rule.effectId()));
            if (effect == null) return false;
            // Harmful effects go to enemies around the point, and beneficial ones only to the
            // source.
            if (effect.m_19483_() == MobEffectCategory.HARMFUL) {
                if (!deathActive(source) && !AbilitySafety.offensive(source)) return false;
                for (LivingEntity nearby : enemies(source, point, rule.areaRadius()))
                    effect(source, nearby, effect, ticks(rule.durationSeconds()), rule.level());
            } else effect(source, source, effect, ticks(rule.durationSeconds()), rule.level());
        } else if (result == Result.PROJECTILES) {
            if (target == null || !(deathActive(source) ? deathEnemy(source, target) : opportunity(source, target, rule)))
                return false;
            int launched = 0;
            // Fires the tuned "shots" count, truncated to an integer, each aimed from the source
            // at the target.
            for (int i = 0; i < (int) rule.tuning().number("shots"); i++)
                launched += FeatureProjectiles.fire(source, target, rule, source.m_146892_(), target.m_146892_()) ? 1 : 0;
            return launched > 0;
        } else if (result == Result.SUMMON) {
            if (!deathActive(source) && !AbilitySafety.offensive(source)) return false;
            return summon(source, target, rule, false);
        }
        return true;
    }
    /**
     * Called when a projectile approaches the mob. PROJECTILE_BLOCK is tried before REFLECT, and
     * the first one that is enabled, ready, unsilenced and actually defends goes on cooldown and
     * stops the loop.
     */
    public static boolean intercept(Mob source, Projectile projectile) {
        if (!NativeTemplateSettings.managed(source) || !source.m_6084_()
                || !AbilitySafety.offensive(source) || silenced(source)) return false;
        CombatFeaturesSpec spec = NativeTemplateSettings.features(source);
        State state = state(source);
        long now = now(source);
        for (Type type : new Type[] {Type.PROJECTILE_BLOCK, Type.REFLECT}) {
            Rule rule = spec.rule(type);
            if (rule.enabled() && ready(state, rule, now) && !silenced(source, type)
                    && FeatureProjectiles.defendOne(source, rule, projectile)) {
                cooldown(source, state, rule);
                return true;
            }
        }
        return false;
    }

    /**
     * Main per-tick driver. Channel and orbit run every tick. Everything else runs once per ten
     * clock units, staggered by entity id, to spread the work between mobs.
     */
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        // Mobs in manual preview simulation only run features while the preview is executing.
        if (MagePreviewService.manualSimulation(event.getEntity())
                && !MagePreviewService.executing(event.getEntity())) return;
        if (!(event.getEntity().m_9236_() instanceof ServerLevel)) return;
        // These two run for every living entity on the server, not only managed mobs. Modifiers
        // and silences placed on other entities still expire and show their visuals.
        expireAttributes(event.getEntity());
        silenceVisual(event.getEntity());
        if (!(event.getEntity() instanceof Mob source) || !source.m_6084_() || source.m_21525_()
                || !NativeTemplateSettings.managed(source)) return;
        CombatFeaturesSpec spec = NativeTemplateSettings.features(source);
        // When the template turns features off, the cached State is dropped after ending offense,
        // removing aura effects and saving. Ledger grants are cleared, so nothing lingers from the
        // disabled template.
        if (!spec.enabled()) {
            State removed = STATES.remove(source);
            if (removed != null) { cancelOffense(removed); cleanupAuras(source, removed, Set.of()); save(source, removed); }
            AuraLedger.clear(source);
            return;
        }
        State s = state(source);
        long t = now(source);
        LivingEntity target = CombatService.currentTarget(source);
        // Membership is re-evaluated every tick, so toggling DAMAGE_BOND or SOULS in the template
        // takes effect within one tick.
        if (spec.enabled(Type.DAMAGE_BOND)) BONDS.add(source); else BONDS.remove(source);
        if (spec.enabled(Type.SOULS)) SOUL_COLLECTORS.add(source); else SOUL_COLLECTORS.remove(source);
        // A full silence cancels channels, orbits, pending strikes, zones and marks. It also
        // strips aura effects and clears the ledger, and nothing else runs until the silence ends.
        if (silenced(source)) {
            if (hasOffense(s) || !s.auraRecipients.isEmpty()) {
                cancelOffense(s); cleanupAuras(source, s, Set.of());
                AuraLedger.clear(source); save(source, s);
            }
            return;
        }
        boolean offensive = AbilitySafety.offensive(source);
        // A mob that is no longer offensive loses its deferred attacks at once instead of letting
        // them fire later.
        if (!offensive && hasOffense(s)) { cancelOffense(s); save(source, s); }
        // An active channel continues only while CHANNEL is enabled, the mob is offensive and the
        // channel target is still an enemy. With "channelCancel" the mob must also still target it
        // and be in range, otherwise the channel ends.
        if (s.channelUntil > t) {
            Rule channelRule = s.channelRule;
            LivingEntity channelTarget = channelRule == null ? null : ((ServerLevel) source.m_9236_())
                    .m_8791_(s.channelTarget) instanceof LivingEntity living ? living : null;
            if (channelRule != null && spec.enabled(Type.CHANNEL) && offensive
                    && AbilitySafety.enemy(source, channelTarget)
                    && (!channelRule.tuning().flag("channelCancel") || target == channelTarget
                    && opportunity(source, channelTarget, channelRule))) {
                // Unless "channelMove" is set, the mob's navigation and movement inputs are zeroed
                // for the whole channel.
                if (!channelRule.tuning().flag("channelMove")) {
                    source.m_21573_().m_26573_();
                    source.m_21564_(0); source.m_21570_(0);
                }
                source.m_21563_().m_24960_(channelTarget, 30, 30);
                // Every intervalSeconds it fires count projectiles at the channel target, provided
                // the target is still in range.
                if (t >= s.channelPulse && opportunity(source, channelTarget, channelRule)) {
                    for (int i = 0; i < channelRule.count(); i++) FeatureProjectiles.fire(source, channelTarget, channelRule,
                            source.m_146892_(), channelTarget.m_146892_());
                    s.channelPulse = t + ticks(channelRule.intervalSeconds());
                }
            } else { s.channelUntil = 0; s.channelRule = null; }
        }
        // When the orbit time arrives, the prepared orbit is released at the target, or count
        // projectiles are fired if there is none to release. If the target is no longer valid, the
        // orbit is cancelled. Disabling ORBIT, silencing it or losing offense cancels it at any
        // time.
        if (s.orbitAt > 0) {
            if (spec.enabled(Type.ORBIT) && offensive && !silenced(source, Type.ORBIT)) {
                if (t >= s.orbitAt) {
                    if (s.orbitRule != null && opportunity(source, target, s.orbitRule)) {
                        if (!FeatureProjectiles.releaseOrbit(source, target))
                            for (int i = 0; i < s.orbitRule.count(); i++)
                                FeatureProjectiles.fire(source, target, s.orbitRule, source.m_146892_(), target.m_146892_());
                    } else FeatureProjectiles.cancelOrbit(source);
                    s.orbitAt = 0; s.orbitRule = null;
                } else if (s.orbitRule != null && !s.orbitRule.tuning().flag("realOrbit")
                        && Math.floorMod(t + source.m_19879_(), 10) == 0)
                    FeatureVisuals.indicator(source, s.orbitRule, source.m_146892_(), s.orbitRule.tuning().number("orbitRadius"), s.orbitAt);
            } else { FeatureProjectiles.cancelOrbit(source); s.orbitAt = 0; s.orbitRule = null; }
        }
        // floorMod keeps the stagger non-negative. For example, entity id 7 runs when t is 3, 13,
        // 23 and so on.
        if (Math.floorMod(t + source.m_19879_(), 10) != 0) return;
        advance(source, s, t);
        maintainResources(source, s, target, t);
        // Anchor handling here only refreshes the territory centre and its indicator. The
        // TERRITORY case below applies the leash and bonus.
        Rule territory = spec.rule(Type.TERRITORY);
        if (territory.enabled() && !silenced(source, Type.TERRITORY) && s.territory != null) {
            if (territory.tuning().value("territoryAnchor").equals("FOLLOW")) s.territory = source.m_20182_();
            else if (territory.tuning().value("territoryAnchor").equals("RESET_AFTER_COMBAT") && target == null) { s.territory = null; save(source, s); }
            if (s.territory != null) FeatureVisuals.indicator(source, territory, s.territory, territory.areaRadius(), t + 11);
        }
        // Keys of every aura that should exist now, in the form TYPE:auraKey. DEBUFF_AURA is left
        // out while the mob is not offensive, so cleanupAuras removes it.
        Set<String> activeAuras = new HashSet<>();
        for (Rule rule : spec.rules()) if (rule.enabled() && rule.type().aura() && (rule.type() != Type.DEBUFF_AURA || offensive))
            for (AuraRule aura : rule.auraRules()) activeAuras.add(rule.type().name() + ":" + aura.key());
        cleanupAuras(source, s, activeAuras);
        // -1 means no enabled rule needs nearby entities, and the search is skipped.
        double nearbyRadius = spec.rules().stream()
                .filter(r -> r.enabled() && NEARBY.contains(r.type()))
                .mapToDouble(Rule::areaRadius).max().orElse(-1);
        List<LivingEntity> near = nearbyRadius < 0 ? List.of() : nearby(source, nearbyRadius);
        // Higher "priority" rules act first in this pass, which matters when several compete for
        // the same target or resources.
        for (Rule rule : spec.rules().stream().sorted(Comparator.comparingDouble((Rule r) ->
                r.tuning().number("priority")).reversed()).toList()) {
            if (!rule.enabled() || silenced(source, rule.type())) continue;
            List<LivingEntity> nearRule = NEARBY.contains(rule.type())
                    ? near.stream().filter(e -> source.m_20280_(e) <= rule.areaRadius() * rule.areaRadius()).toList()
                    : List.of();
            // Auras skip both the chance roll and the cooldown. Their own refresh timers pace
            // them.
            if (rule.type().aura()) { aura(source, s, rule, nearRule, t); continue; }
            // The chance is a percentage. With chance 25, a roll of 0.3 gives 30 >= 25 and skips
            // the rule, while 0.1 passes.
            if (!ready(s, rule, t) || source.m_217043_().m_188500_() * 100 >= rule.tuning().number("chance")) continue;
            boolean used = false;
            boolean opportunity = opportunity(source, target, rule);
            // Health threshold without division. For example, 8 of 20 health with healthPercent 50
            // gives 800 <= 1000, which counts as low.
            boolean low = source.m_21223_() * 100 <= source.m_21233_() * rule.healthPercent();
            switch (rule.type()) {
                case FURY -> { if (low) { boost(source, rule); used = true; } }
                // While low and within its use limit, it reduces the cooldowns of friendly mobs in
                // range by power percent in the tuned group. The default sound plays only when no
                // custom sound is configured.
                case WAR_CRY -> {
                    if (low && usesLeft(s, rule)) {
                        for (LivingEntity ally : nearRule)
                            if (ally instanceof Mob mob && AbilitySafety.friendly(source, mob))
                                reduceCooldowns(mob, rule.power() / 100,
                                        rule.tuning().value("cooldownGroup"));
                        use(s, rule);
                        if (rule.tuning().value("sound").isBlank())
                            source.m_9236_().m_5594_(null, source.m_20183_(), SoundEvents.f_12355_.m_203334_(),
                                    SoundSource.NEUTRAL, .8F, 1.2F);
                        used = true;
                    }
                }
                // Both charges push the mob toward the target each pass. They count as used, and
                // go on cooldown, only once the mob gets within contact distance.
                case CHARGE, BREAKTHROUGH_CHARGE -> {
                    if (opportunity && moveAllowed(source)) {
                        charge(source, target, rule);
                        // Contact distance is the two widths plus the tuned "contact", compared
                        // squared. For example, widths 0.6 and 0.6 with contact 0.5 allow 1.7, so
                        // 2.89 squared.
                        if (source.m_20280_(target) <= Math.pow(source.m_20205_() + target.m_20205_()
                                + rule.tuning().number("contact"), 2)) {
                            if (rule.type() == Type.CHARGE) {
                                // CHARGE hits only the target, while BREAKTHROUGH_CHARGE hits and
                                // pushes every enemy around the source.
                                damage(source, target, rule.power());
                            } else {
                                FeatureVisuals.burstArea(source, rule, source.m_20182_(), rule.areaRadius());
                                for (LivingEntity nearby : enemies(source, source.m_20182_(), rule.areaRadius())) {
                                    damage(source, nearby, rule.power());
                                    pushConfigured(nearby, source.m_20182_(), rule);
                                }
                            }
                            used = true;
                        }
                    }
                }
                case RESCUE_ALLY, ALLY_BARRIER, ALLY_SWAP -> {
                    // Chooses one wounded friendly in range, using the tuned targetOrder (lowest
                    // health fraction by default).
                    LivingEntity ally = ordered(source, nearRule.stream().filter(e -> e != source
                            && AbilitySafety.friendly(source, e)
                            && e.m_21223_() * 100 <= e.m_21233_()
                            * rule.healthPercent()).toList(), rule).stream().findFirst().orElse(null);
                    if (ally != null) {
                        // The swap counts as used only if movement is allowed and both positions
                        // fit.
                        if (rule.type() == Type.ALLY_SWAP) used = moveAllowed(source) && safeSwap(source, ally);
                        else if (rule.type() == Type.ALLY_BARRIER) {
                            // Without configured bonuses, the barrier effect level is power / 4
                            // rounded up, at least 1. For example, power 10 gives level 3.
                            if (rule.tuning().bonuses().isEmpty())
                                effect(source, ally, MobEffects.f_19617_, ticks(rule.durationSeconds()),
                                        Math.max(1, (int) Math.ceil(rule.power() / 4)));
                            else bonuses(source, ally, rule, rule.tuning().bonuses());
                            used = true;
                        } else { ally.m_5634_((float) rule.power()); FeatureVisuals.burstArea(source, rule, ally.m_20182_(), rule.areaRadius());
                            if (AbilitySafety.offensive(source))
                                for (LivingEntity nearby : enemies(source, ally.m_20182_(), rule.areaRadius()))
                                    pushConfigured(nearby, ally.m_20182_(), rule);
                            used = true; }
                    }
                }
                // The territory is fixed where the mob first had an opportunity, follows the mob
                // with FOLLOW, or clears after combat with RESET_AFTER_COMBAT.
                case TERRITORY -> {
                    String anchor = rule.tuning().value("territoryAnchor");
                    if (anchor.equals("FOLLOW")) s.territory = source.m_20182_();
                    else if (anchor.equals("RESET_AFTER_COMBAT") && target == null) s.territory = null;
                    if (opportunity && s.territory == null) { s.territory = source.m_20182_(); save(source, s); }
                    if (s.territory != null) {
                        // A target outside the territory radius is dropped and navigation stops,
                        // leashing the mob to its area.
                        if (target != null && target.m_20182_().m_82557_(s.territory) > rule.areaRadius()
                                * rule.areaRadius()) { source.m_6710_(null); source.m_21573_().m_26573_(); }
                        // The bonus applies only while the mob stands inside its territory.
                        if (source.m_20182_().m_82557_(s.territory) <= rule.areaRadius() * rule.areaRadius()) {
                            if (rule.tuning().bonuses().isEmpty())
                                effect(source, source, MobEffects.f_19600_, ticks(rule.durationSeconds()),
                                        rule.level());
                            else bonuses(source, source, rule, rule.tuning().bonuses());
                            used = true;
                        }
                    }
                }
                // Spends count points of hits, energy or souls only when release() changed
                // something. HEAL can fire without a target, and the other results need an
                // opportunity.
                case ENERGY, SOULS, COMBO -> {
                    int resource = rule.type() == Type.ENERGY ? s.energy
                            : rule.type() == Type.SOULS ? s.souls : s.hits;
                    if (resource >= rule.count()
                            && (rule.result() == Result.HEAL || opportunity) && release(source, target,
                            target == null ? source.m_20182_() : target.m_20182_(), rule)) {
                        if (rule.type() == Type.ENERGY) s.energy -= rule.count();
                        else if (rule.type() == Type.SOULS) s.souls -= rule.count();
                        else s.hits -= rule.count();
                        used = true;
                    }
                }
                case DELAYED_STRIKE -> {
                    // A strike is queued at the target's current position after intervalSeconds.
                    // The list is capped at 32 pending strikes.
                    if (opportunity && s.pending.size() < 32) {
                        s.pending.add(new Pending(rule.type(), rule, target.m_20182_(),
                                t + ticks(rule.intervalSeconds()), target.m_20148_()));
                        FeatureVisuals.indicator(source, rule, target.m_20182_(), rule.areaRadius(),
                                t + ticks(rule.intervalSeconds()));
                        used = true;
                    }
                }
                case TRAPS, SLOW_TRAIL -> {
                    // A zone is placed at the mob's position for durationSeconds, with its first
                    // pulse due at once. The list is capped at 16 zones.
                    if (opportunity && s.zones.size() < 16) {
                        s.zones.add(new Zone(rule.type(), rule, source.m_20182_(),
                                t + ticks(rule.durationSeconds()), t));
                        FeatureVisuals.indicator(source, rule, source.m_20182_(), rule.areaRadius(),
                                t + ticks(rule.durationSeconds()));
                        // Zones use intervalSeconds as their cooldown and skip cooldown() through
                        // the continue below, so no attribute bonuses or activation visual are
                        // applied.
                        s.ready.put(rule.type(), t + ticks(rule.intervalSeconds()));
                        save(source, s);
                        continue;
                    }
                }
                case GRAB -> {
                    if (opportunity) {
                        // Pulls the target toward the source by the tuned "push" length, then
                        // applies the rule's effect id.
                        Vec3 pull = source.m_20182_().m_82546_(target.m_20182_()).m_82541_()
                                .m_82490_(rule.tuning().number("push"));
                        target.m_20256_(target.m_20184_().m_82549_(pull)); target.f_19864_ = true;
                        effect(source, target, ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(rule.effectId())), ticks(rule.durationSeconds()), rule.level());
                        used = true;
                    }
                }
                case PACK -> {
                    // Counts friendly nearby entities other than the mob whose entity type id
                    // matches "mobFilter". The bonus needs at least count of them.
                    long allies = nearRule.stream().filter(e -> e != source && AbilitySafety.friendly(source, e)
                        && rule.tuning().matches("mobFilter",
                                EntityType.m_20613_(e.m_6095_()).toString())).count();
                    if (allies >= rule.count()) {
                        if (rule.tuning().bonuses().isEmpty())
                            effect(source, source, MobEffects.f_19600_, ticks(rule.durationSeconds()), rule.level());
                        else bonuses(source, source, rule, rule.tuning().bonuses());
                        used = true;
                    }
                }
                case CHANNEL -> {
                    if (opportunity) {
                        // Starts a channel toward the current target. The first pulse is due on
                        // the very next tick, which the channel block at the top of tick runs.
                        s.channelUntil = t + ticks(rule.durationSeconds());
                        s.channelPulse = t; s.channelRule = rule; s.channelTarget = target.m_20148_(); used = true;
                    }
                }
                case TAUNT -> {
                    if (opportunity) {
                        FeatureVisuals.burstArea(source, rule, source.m_20182_(), rule.areaRadius());
                        for (LivingEntity nearby : nearRule) {
                            // Only mobs hostile in both directions are taunted. Each stores the
                            // taunter and a deadline, which forcedTarget and tauntedTarget
                            // enforce.
                            if (nearby instanceof Mob mob && AbilitySafety.enemy(source, mob)
                                    && AbilitySafety.enemy(mob, source)) {
                                mob.m_6710_(source);
                                mob.getPersistentData().m_128362_(SILENCED + ":taunt", source.m_20148_());
                                mob.getPersistentData().m_128356_(SILENCED + ":tauntUntil",
                                        t + ticks(rule.tuning().number("tauntDuration")));
                            }
                        }
                        used = true;
                    }
                }
                case PHASES -> {
                    // Each configured phase fires its bonuses once, the first time health drops to
                    // its percent. Its index in phases prevents repeats. Without phases, a
                    // low-health boost is used, limited by useLimit.
                    if (!rule.tuning().phases().isEmpty()) {
                        for (int i = 0; i < rule.tuning().phases().size(); i++) {
                            var phase = rule.tuning().phases().get(i);
                            if (source.m_21223_() * 100 <= source.m_21233_() * phase.healthPercent() && s.phases.add(i)) {
                                bonuses(source, source, rule, phase.bonuses());
                                used = true;
                            }
                        }
                    } else if (low && usesLeft(s, rule)) { boost(source, rule); use(s, rule); used = true; }
                }
                case SUMMONS, DECOY -> {
                    // DECOY passes true so summon keeps its type. SUMMONS passes false.
                    if (opportunity) used = summon(source, target, rule, rule.type() == Type.DECOY);
                }
                case LEAP -> {
                    if (opportunity && moveAllowed(source)) used = leap(source, target, rule);
                }
                case PROJECTILE_RAIN -> {
                    if (opportunity) {
                        // Each projectile starts at a random horizontal offset within
                        // ±rainSpread/2 around the target aim point, raised by rainHeight.
                        FeatureVisuals.indicator(source, rule, target.m_20182_(), rule.tuning().number("rainSpread") / 2, t + 11);
                        for (int i = 0; i < rule.count(); i++) {
                            Vec3 start = target.m_146892_().m_82520_((source.m_217043_().m_188500_() - .5) * rule.tuning().number("rainSpread"),
                                    rule.tuning().number("rainHeight"), (source.m_217043_().m_188500_() - .5) * rule.tuning().number("rainSpread"));
                            used |= FeatureProjectiles.fire(source, target, rule, start, target.m_146892_());
                        }
                    }
                }
                case ORBIT -> {
                    // Only one orbit at a time. A new one is armed only after the previous orbit
                    // was released or cancelled, which resets orbitAt to 0.
                    if (opportunity && s.orbitAt == 0) {
                        s.orbitAt = t + ticks(rule.intervalSeconds());
                        s.orbitRule = rule;
                        if (rule.tuning().flag("realOrbit")) FeatureProjectiles.prepareOrbit(source, rule, s.orbitAt);
                        used = true;
                    }
                }
                case CROSSFIRE -> {
                    if (opportunity) for (int i = 0; i < rule.count(); i++) {
                        // Spawn points are evenly spaced around the chosen centre. For example,
                        // count 4 gives angles 0, 90, 180 and 270 degrees at orbitRadius, raised
                        // by orbitHeight.
                        double angle = i * Math.PI * 2 / rule.count();
                        used |= FeatureProjectiles.fire(source, target, rule,
                                (rule.tuning().value("orbitCenter").equals("TARGET") ? target.m_146892_() : source.m_146892_())
                                        .m_82520_(Math.cos(angle) * rule.tuning().number("orbitRadius"),
                                        rule.tuning().number("orbitHeight"),
                                        Math.sin(angle) * rule.tuning().number("orbitRadius")), target.m_146892_());
                    }
                }
                case CLEANSE -> {
                    // Cleanses the mob itself at any health, and friendly entities only at or
                    // below healthPercent.
                    for (LivingEntity ally : nearRule) if (AbilitySafety.friendly(source, ally)
                            && (ally == source || ally.m_21223_() * 100 <= ally.m_21233_() * rule.healthPercent()))
                        for (MobEffectInstance instance : new ArrayList<>(ally.m_21220_())) {
                            MobEffect effect = instance.m_19544_();
                            String id = ForgeRegistries.MOB_EFFECTS.getKey(effect).toString();
                            // "cleanseAll" removes every harmful effect. Otherwise the
                            // "cleanseEffects" filter applies, or the single effect id when that
                            // filter is blank.
                            if (effect.m_19483_() == MobEffectCategory.HARMFUL
                                    && (rule.tuning().flag("cleanseAll") || (rule.tuning().value("cleanseEffects").isBlank()
                                    ? id.equals(rule.effectId()) : rule.tuning().matches("cleanseEffects", id)))) {
                                ally.m_21195_(effect);
                                used = true;
                            }
                        }
                    if (used) FeatureVisuals.indicator(source, rule, source.m_20182_(), rule.areaRadius(), t + 11);
                }
                case SILENCE -> {
                    if (opportunity) {
                        for (LivingEntity nearby : nearRule) if (nearby instanceof Mob mob && AbilitySafety.enemy(source, mob)) {
                            // Writes the silence onto each enemy mob in range. A blank
                            // silenceTypes value means a full silence, and the stored rule JSON
                            // drives silenceVisual.
                            mob.getPersistentData().m_128356_(SILENCED, t + ticks(rule.durationSeconds()));
                            mob.getPersistentData().m_128359_(SILENCED + ":types", rule.tuning().value("silenceTypes"));
                            mob.getPersistentData().m_128359_(SILENCED + ":visual",
                                    TemplateCodec.GSON.toJson(rule));
                            used = true;
                        }
                        FeatureVisuals.indicator(source, rule, source.m_20182_(), rule.areaRadius(), t + 11);
                    }
                }
                case PROJECTILE_BLOCK, REFLECT -> {
                    // Defends against incoming projectiles in range, separately from the
                    // per-projectile intercept().
                    if (AbilitySafety.offensive(source)) used = FeatureProjectiles.defend(source, rule);
                }
                default -> {}
            }
            if (used) cooldown(source, s, rule);
        }
        // Ledger upkeep runs after all rules, so grants made this pass are already recorded.
        AuraLedger.expire(source);
    }

    /**
     * True while any deferred attack, channel or orbit is outstanding. It decides whether a cancel
     * is needed.
     */
    private static boolean hasOffense(State state) {
        return state.channelUntil > 0 || state.orbitAt > 0
                || !state.pending.isEmpty() || !state.zones.isEmpty() || !state.damageMarks.isEmpty();
    }
    /**
     * Drops every deferred offensive effect at once. Channel and orbit fields are reset so their
     * tick blocks stop.
     */
    private static void cancelOffense(State state) {
        state.channelUntil = 0; state.channelRule = null; state.channelTarget = null;
        state.orbitAt = 0; state.orbitRule = null; state.pending.clear(); state.zones.clear();
        state.damageMarks.clear();
    }
    /**
     * Removes aura keys not in active. For auras that remove on exit, the granted effect is also
     * taken back from each recipient still loaded. The type is parsed from the text before the
     * first ':', and a key with an unknown type is dropped without ledger removal.
     */
    private static void cleanupAuras(Mob source, State state, Set<String> active) {
        boolean saved = false;
        for (String key : new HashSet<>(state.auraRecipients.keySet())) {
            if (active.contains(key)) continue;
            if (state.auraExit.contains(key)) {
                int separator = key.indexOf(':');
                if (separator > 0) try {
                    Type type = Type.valueOf(key.substring(0, separator));
                    String auraKey = key.substring(separator + 1);
                    for (UUID id : state.auraRecipients.get(key))
                        if (((ServerLevel) source.m_9236_()).m_8791_(id) instanceof LivingEntity target)
                            AuraLedger.remove(source, target, type, auraKey);
                } catch (IllegalArgumentException ignored) {}
            }
            state.auraRecipients.remove(key);
            state.auraReady.remove(key);
            state.auraExit.remove(key);
            saved = true;
        }
        if (saved) save(source, state);
    }

    /**
     * Adds one horizontal step of "moveSpeed" toward the target, but only when the level reports
     * the shifted bounding box as free.
     */
    private static void charge(Mob source, LivingEntity target, Rule rule) {
        Vec3 direction = target.m_20182_().m_82546_(source.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        Vec3 motion = direction.m_82490_(rule.tuning().number("moveSpeed"));
        if (source.m_9236_().m_45756_(source, source.m_20191_().m_82383_(motion)))
            source.m_20256_(source.m_20184_().m_82549_(motion));
    }

    private static boolean fits(LivingEntity entity, Vec3 position) {
        return fits(entity, position, null);
    }

    /**
     * The moved box must stay within the level's height limits, hit no blocks, overlap no
     * colliding non-spectator entity other than ignored, and have collision 0.1 below it, so the
     * entity lands on solid footing.
     */
    private static boolean fits(LivingEntity entity, Vec3 position, Entity ignored) {
        if (!(entity.m_9236_() instanceof ServerLevel level)
                || !level.m_46805_(BlockPos.m_274446_(position))
                || !level.m_6857_().m_61937_(BlockPos.m_274446_(position))) return false;
        AABB box = entity.m_20191_().m_82383_(position.m_82546_(entity.m_20182_()));
        return box.f_82289_ >= level.m_141937_() && box.f_82292_ <= level.m_151558_()
                && !level.m_186434_(entity, box).iterator().hasNext()
                && level.m_6249_(entity, box.m_82406_(1.0E-6),
                candidate -> candidate != ignored && !candidate.m_5833_()
                        && entity.m_7337_(candidate)).isEmpty()
                && level.m_186434_(entity, box.m_82386_(0, -.1, 0)).iterator().hasNext();
    }

    /**
     * Each entity is tested against the other's spot while ignoring that other entity, because it
     * still stands there. Both stop navigating after teleporting, so they do not walk back.
     */
    private static boolean safeSwap(Mob source, LivingEntity target) {
        if (source.m_20159_() || target.m_20159_() || !fits(source, target.m_20182_(), target)
                || !fits(target, source.m_20182_(), source)) return false;
        Vec3 sourcePosition = source.m_20182_();
        Vec3 targetPosition = target.m_20182_();
        source.m_6021_(targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_);
        target.m_6021_(sourcePosition.f_82479_, sourcePosition.f_82480_, sourcePosition.f_82481_);
        source.m_21573_().m_26573_();
        if (target instanceof Mob mob) mob.m_21573_().m_26573_();
        return true;
    }

    /**
     * The leap is capped one block short of the target. For example, at distance 10 with
     * leapDistance 6 it goes 6, and at distance 4 it goes 3. The destination must fit, the mob
     * must be grounded, and there must be a free block of space above.
     */
    private static boolean leap(Mob source, LivingEntity target, Rule rule) {
        Vec3 direction = target.m_20182_().m_82546_(source.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        Vec3 destination = source.m_20182_().m_82549_(direction.m_82490_(Math.min(
                rule.tuning().number("leapDistance"), source.m_20270_(target) - 1)));
        if (!fits(source, destination) || !source.m_20096_()
                || !source.m_9236_().m_45756_(source,
                        source.m_20191_().m_82386_(0, 1, 0))) return false;
        // The jump is a single velocity impulse of moveSpeed forward plus jumpHeight upward, and
        // the physics carries it.
        source.m_20256_(direction.m_82490_(rule.tuning().number("moveSpeed"))
                .m_82520_(0, rule.tuning().number("jumpHeight"), 0));
        return true;
    }

    /**
     * A DECOY rule used as an ordinary summon is rebuilt as SUMMONS with identical fields. A death
     * ability with "deathAtPosition" spawns where the mob died. Otherwise the spawn point is
     * "spawnOffset" ahead along the horizontal look direction.
     */
    private static boolean summon(Mob source, LivingEntity target, Rule rule, boolean decoyType) {
        if (!decoyType && rule.type() == Type.DECOY)
            rule = new Rule(Type.SUMMONS, rule.enabled(), rule.range(), rule.power(),
                    rule.cooldownSeconds(), rule.durationSeconds(), rule.healthPercent(),
                    rule.count(), rule.intervalSeconds(), rule.projectileId(), rule.mobId(),
                    rule.effectId(), rule.level(), rule.result(), rule.showRadius(),
                    rule.auraRules(), rule.deathSpawns(), rule.tuning());
        Vec3 position = deathActive(source) && rule.type() == Type.DEATH_ABILITY
                && rule.tuning().flag("deathAtPosition")
                ? source.m_20182_()
                : source.m_20182_().m_82549_(source.m_20154_().m_82542_(1, 0, 1).m_82541_()
                .m_82490_(rule.tuning().number("spawnOffset")));
        return FeatureSummons.schedule(source, target, rule, position, deathActive(source));
    }

    /**
     * Advances pending strikes, zones and damage marks, and persists only when any of them existed
     * at the start.
     */
    private static void advance(Mob source, State s, long now) {
        boolean changed = !s.pending.isEmpty() || !s.zones.isEmpty() || !s.damageMarks.isEmpty();
        CombatFeaturesSpec spec = NativeTemplateSettings.features(source);
        // Deferred effects whose type became disabled or silenced are discarded rather than
        // paused.
        s.pending.removeIf(p -> !spec.enabled(p.type()) || silenced(source, p.type()));
        s.zones.removeIf(z -> !spec.enabled(z.type()) || silenced(source, z.type()));
        s.damageMarks.values().removeIf(m -> !spec.enabled(m.type()) || silenced(source, m.type()));
        for (Iterator<Pending> iterator = s.pending.iterator(); iterator.hasNext();) {
            Pending pending = iterator.next();
            Vec3 center = pending.position();
            // With "followTarget", the strike re-centres on the target's current position while
            // that target is still an enemy.
            if (pending.rule().tuning().flag("followTarget") && pending.target() != null
                    && ((ServerLevel) source.m_9236_()).m_8791_(pending.target()) instanceof LivingEntity follow
                    && AbilitySafety.enemy(source, follow)) center = follow.m_20182_();
            FeatureVisuals.indicator(source, pending.rule(), center, pending.rule().areaRadius(), pending.ready());
            if (now >= pending.ready()) {
                // The loaded check uses the original position, while the damage lands on the
                // possibly moved centre. A strike that comes due without an offensive mob is still
                // removed, without effect.
                if (AbilitySafety.offensive(source) && source.m_9236_().m_46805_(BlockPos.m_274446_(pending.position()))) {
                    area(source, center, pending.rule().areaRadius(), pending.rule().power());
                    FeatureVisuals.activation(source, pending.rule(), center);
                }
                iterator.remove();
            }
        }
        for (ListIterator<Zone> iterator = s.zones.listIterator(); iterator.hasNext();) {
            Zone zone = iterator.next();
            // Zones vanish on expiry or as soon as the mob stops being offensive.
            if (now >= zone.expires() || !AbilitySafety.offensive(source)) { iterator.remove(); continue; }
            FeatureVisuals.indicator(source, zone.rule(), zone.position(), zone.rule().areaRadius(), zone.expires());
            if (now < zone.next()) continue;
            List<LivingEntity> nearby = enemies(source, zone.position(), zone.rule().areaRadius());
            // A trap that hits anyone is removed when "trapConsumed" is set. Otherwise it re-arms
            // after zonePulse. An empty trap just re-arms through the common update below.
            if (zone.type() == Type.TRAPS && !nearby.isEmpty()) {
                for (LivingEntity target : nearby) damage(source, target, zone.rule().power());
                FeatureVisuals.activation(source, zone.rule(), zone.position());
                if (zone.rule().tuning().flag("trapConsumed")) iterator.remove();
                else iterator.set(new Zone(zone.type(), zone.rule(), zone.position(), zone.expires(),
                        now + ticks(zone.rule().tuning().number("zonePulse"))));
                continue;
            }
            // SLOW_TRAIL applies its effect for slowDuration to every enemy inside, every pulse.
            if (zone.type() == Type.SLOW_TRAIL) for (LivingEntity target : nearby) effect(source, target,
                    ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(zone.rule().effectId())),
                    ticks(zone.rule().tuning().number("slowDuration")), zone.rule().level());
            iterator.set(new Zone(zone.type(), zone.rule(), zone.position(), zone.expires(),
                    now + ticks(zone.rule().tuning().number("zonePulse"))));
        }
        // A mark is removed when it expires, its target is gone or no longer an enemy, or the
        // source is not offensive.
        for (Iterator<Map.Entry<String, Mark>> iterator = s.damageMarks.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Mark> entry = iterator.next();
            Mark mark = entry.getValue();
            Entity entity = ((ServerLevel) source.m_9236_()).m_8791_(mark.target());
            if (now >= mark.expires() || !(entity instanceof LivingEntity target)
                    || !AbilitySafety.enemy(source, target) || !AbilitySafety.offensive(source)) {
                iterator.remove();
                continue;
            }
            if (now < mark.next()) continue;
            // Movement is measured from the position recorded at the previous pulse. With
            // movementThreshold 0.5, a move of more than 0.5 between pulses counts. SPRINT or JUMP
            // further require sprinting or being airborne.
            boolean moved = target.m_20182_().m_82557_(mark.position()) > Math.pow(
                    mark.rule().tuning().number("movementThreshold"), 2);
            String kind = mark.rule().tuning().value("movementKind");
            if (kind.equals("SPRINT")) moved &= target.m_20142_();
            else if (kind.equals("JUMP")) moved &= !target.m_20096_();
            // BLEED damages on every pulse, while MOVEMENT_PENALTY damages only on qualifying
            // movement. Both deal power × stacks, so 3 stacks of power 2 deal 6.
            if (mark.type() == Type.BLEED || moved)
                damage(source, target, mark.rule().power() * mark.stacks());
            entry.setValue(new Mark(mark.type(), mark.rule(), mark.target(), target.m_20182_(),
                    mark.expires(), now + ticks(mark.rule().intervalSeconds()), mark.stacks()));
        }
        if (changed) save(source, s);
    }

    /**
     * Applies one aura rule to the entities in range, keeping per-key recipient sets so that exit
     * removal and refresh timing work across passes.
     */
    private static void aura(Mob source, State s, Rule rule, List<LivingEntity> near, long t) {
        if (rule.type() == Type.DEBUFF_AURA && !AbilitySafety.offensive(source)) {
            AuraLedger.clear(source, rule.type());
            return;
        }
        if (rule.showRadius())
            FeatureVisuals.indicator(source, rule, source.m_20182_(), rule.areaRadius(), t + 11);
        // The sound deadline only moves forward when a sound actually played, so a failed sound is
        // retried on the next pass.
        if (t < s.auraSoundReady.getOrDefault(rule.type(), 0L)
                || !FeatureVisuals.sound(source, rule, source.m_20182_())) {
        } else {
            s.auraSoundReady.put(rule.type(), t + ticks(rule.tuning().number("soundInterval")));
            save(source, s);
        }
        for (AuraRule aura : rule.auraRules()) {
            String key = rule.type().name() + ":" + aura.key();
            // For remove-on-exit auras, recipients that left the radius lose the effect right
            // away, even before the aura is next due to refresh.
            if (aura.removeOnExit() && s.auraRecipients.containsKey(key)) {
                Set<UUID> current = new HashSet<>();
                for (LivingEntity entity : near) if (source.m_20280_(entity) <= rule.areaRadius()
                        * rule.areaRadius()) current.add(entity.m_20148_());
                Set<UUID> old = s.auraRecipients.get(key);
                boolean removed = false;
                for (UUID id : new HashSet<>(old)) if (!current.contains(id)
                        && ((ServerLevel) source.m_9236_()).m_8791_(id) instanceof LivingEntity target) {
                    AuraLedger.remove(source, target, rule.type(), aura.key());
                    old.remove(id);
                    removed = true;
                }
                if (removed) save(source, s);
            }
            if (t < s.auraReady.getOrDefault(key, 0L)) continue;
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(aura.effectId()));
            if (effect == null) continue;
            // Rebuilt on each refresh from the entities that actually received the effect, so it
            // always reflects the latest eligible set.
            Set<UUID> current = new HashSet<>();
            for (LivingEntity target : near) {
                if (source.m_20280_(target) > rule.areaRadius() * rule.areaRadius()) continue;
                boolean self = target == source;
                boolean ally = AbilitySafety.friendly(source, target);
                boolean hostile = enemy(source, target);
                // Side classification goes self, then allies, then engaged enemies, then neutrals.
                // Each entity falls into exactly one side.
                boolean allowed = self ? aura.sides().contains(Side.SELF)
                        : ally ? aura.sides().contains(Side.ALLIES)
                        : hostile ? aura.sides().contains(Side.ENEMIES)
                        : aura.sides().contains(Side.NEUTRALS);
                // Harmful aura effects never reach allies and need an offensive source, whatever
                // sides are configured.
                if (!allowed || (effect.m_19483_() == MobEffectCategory.HARMFUL
                        && (ally || !AbilitySafety.offensive(source)))) continue;
                current.add(target.m_20148_());
                // Effects the first branch accepts are applied directly each refresh, with -1 used
                // for infinite auras. All others go through AuraLedger so they can be revoked
                // later.
                if (effect.m_8093_())
                    effect(source, target, effect, rule.tuning().flag("infiniteAura") ? -1
                            : ticks(aura.durationSeconds()), aura.level());
                else AuraLedger.grant(source, target, rule.type(), aura, effect,
                        aura.infinite() || rule.tuning().flag("infiniteAura"));
            }
            if (aura.removeOnExit()) for (UUID id : s.auraRecipients.getOrDefault(key, Set.of()))
                if (!current.contains(id) && ((ServerLevel) source.m_9236_()).m_8791_(id) instanceof LivingEntity target)
                    AuraLedger.remove(source, target, rule.type(), aura.key());
            s.auraRecipients.put(key, current);
            // Refreshes at least every 10 clock units, even when refreshSeconds converts to less.
            s.auraReady.put(key, t + Math.max(10, ticks(aura.refreshSeconds())));
            if (aura.removeOnExit()) s.auraExit.add(key); else s.auraExit.remove(key);
            save(source, s);
        }
    }

    /**
     * Runs at lowest priority, after other handlers may have changed or cancelled the damage. It
     * handles attacker-side effects that need the final amount: lifesteal, resource gains and
     * on-hit rules.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hit(LivingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0 || event.getEntity().m_9236_().f_46443_ || internal()
                || !(event.getSource().m_7639_() instanceof Mob source) || !NativeTemplateSettings.managed(source)
                || silenced(source) || !AbilitySafety.enemy(source, event.getEntity()) || !AbilitySafety.offensive(source)) return;
        CombatFeaturesSpec spec = NativeTemplateSettings.features(source);
        if (!spec.enabled()) return;
        State s = state(source);
        long now = now(source);
        LivingEntity target = event.getEntity();
        // A missing attackFilter counts as ALL for lifesteal only. For example, 8 damage with
        // power 25 heals 2, or 1.5 when lifestealCap is 1.5.
        if (spec.enabled(Type.LIFESTEAL)) {
            Rule r = spec.rule(Type.LIFESTEAL);
            if (!silenced(source, r.type()) && ready(s, r, now)
                    && source.m_217043_().m_188500_() * 100 < r.tuning().number("chance")
                    && attackAllowed(event.getSource(), source, r, true)) {
                double heal = event.getAmount() * r.power() / 100;
                if (r.tuning().number("lifestealCap") > 0) heal = Math.min(heal, r.tuning().number("lifestealCap"));
                source.m_5634_((float) heal);
                cooldown(source, s, r);
            }
        }
        // COMBO and ENERGY gain on every allowed hit, with no chance roll or cooldown, capped at
        // resourceLimit. For example, 3 hits plus gain 1 become 4.
        for (Type resourceType : new Type[] {Type.COMBO, Type.ENERGY}) {
            Rule r = spec.rule(resourceType);
            if (!r.enabled() || silenced(source, r.type()) || !attackAllowed(event.getSource(), source, r, false)) continue;
            int gain = (int) r.tuning().number("gain");
            int value = (resourceType == Type.COMBO ? s.hits : s.energy) + gain;
            value = Math.min((int)r.tuning().number("resourceLimit"), value);
            if (resourceType == Type.COMBO) s.hits = value; else s.energy = value;
            s.resourceTimes.put(r.type(), now);
        }
        Rule rested = spec.rule(Type.CHARGED_NEXT_ATTACK);
        // Records the hit that hurt() measures the rested interval from.
        if (rested.enabled() && attackAllowed(event.getSource(), source, rested, false)) s.lastHit = now;
        // Same priority order as in tick. Each rule still needs its own chance roll, cooldown and
        // attack filter.
        for (Rule r : spec.rules().stream().sorted(Comparator.comparingDouble(
                (Rule rule) -> rule.tuning().number("priority")).reversed()).toList()) {
            if (!r.enabled() || silenced(source, r.type()) || !ready(s, r, now)
                    || source.m_217043_().m_188500_() * 100 >= r.tuning().number("chance")
                    || !attackAllowed(event.getSource(), source, r, false)) continue;
            switch (r.type()) {
                case MARKS -> {
                    s.resourceTimes.put(Type.MARKS, now);
                    // The whole mark table resets once it tracks more than 32 targets.
                    if (s.marks.size() > 32) s.marks.clear();
                    // With gain 1 and count 3, two hits store 1 and 2, and the third reaches 3 and
                    // releases. If the release fails, the stored count stays at 2 and the next hit
                    // tries again.
                    int marks = Math.min((int) r.tuning().number("resourceLimit"),
                            s.marks.getOrDefault(target.m_20148_(), 0) + (int) r.tuning().number("gain"));
                    if (marks >= r.count()) {
                        if (release(source, target, target.m_20182_(), r)) {
                            s.marks.remove(target.m_20148_());
                            cooldown(source, s, r);
                        }
                    } else s.marks.put(target.m_20148_(), marks);
                }
                case CHAIN -> {
                    int jumps = 0;
                    // Skips the struck target itself and halves damage per jump when chainFalloff
                    // is 50. For example, power 10 deals 10, then 5, then 2.5 for count 3. The
                    // cooldown starts even when no one else was in range.
                    for (LivingEntity nearby : ordered(source, enemies(source, target.m_20182_(),
                            r.areaRadius()), r)) {
                        if (nearby == target || jumps >= r.count()) continue;
                        damage(source, nearby, r.power() * Math.pow(r.tuning()
                                .number("chainFalloff") / 100, jumps++));
                        FeatureVisuals.activation(source, r, nearby.m_20182_());
                    }
                    cooldown(source, s, r);
                }
                case BLEED, MOVEMENT_PENALTY -> {
                    if (s.damageMarks.size() < 32) {
                        String key = r.type() + ":" + target.m_20148_();
                        Mark old = s.damageMarks.get(key);
                        // With "stackDamage", each hit on a marked target adds a stack up to
                        // maxStacks. Otherwise the mark restarts at 1 stack. Each hit also
                        // restarts duration and interval.
                        int stacks = r.tuning().flag("stackDamage") && old != null
                                ? Math.min((int) r.tuning().number("maxStacks"), old.stacks() + 1) : 1;
                        s.damageMarks.put(key, new Mark(r.type(), r, target.m_20148_(), target.m_20182_(),
                                now + ticks(r.durationSeconds()), now + ticks(r.intervalSeconds()), stacks));
                    }
                    cooldown(source, s, r);
                }
                case ARMOR_BREAK -> {
                    // PERCENT mode lowers the attribute by power percent, capped at 100, through a
                    // total multiplier. For example, power 30 gives -0.3. Otherwise power is
                    // subtracted flat. The suffix includes the source UUID, so repeated hits from
                    // one mob replace rather than stack.
                    boolean percent = r.tuning().value("armorMode").equals("PERCENT");
                    timedAttribute(target, Attributes.f_22284_, "armor:" + source.m_20148_(),
                            percent ? -Math.min(100, r.power()) / 100 : -r.power(),
                            percent ? AttributeModifier.Operation.MULTIPLY_TOTAL : AttributeModifier.Operation.ADDITION,
                            now + ticks(r.durationSeconds()));
                    if (r.tuning().number("toughness") > 0)
                        timedAttribute(target, Attributes.f_22285_, "toughness:" + source.m_20148_(),
                                -r.tuning().number("toughness"), AttributeModifier.Operation.ADDITION,
                                now + ticks(r.durationSeconds()));
                    // Wears each armor slot by the tuned amount. Breaking an item is reported
                    // through the slot callback.
                    if (r.tuning().number("equipmentDamage") > 0)
                        for (EquipmentSlot slot : new EquipmentSlot[] {
                                EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                                EquipmentSlot.LEGS, EquipmentSlot.FEET})
                            target.m_6844_(slot).m_41622_((int) r.tuning().number("equipmentDamage"),
                                    target, entity -> entity.m_21166_(slot));
                    cooldown(source, s, r);
                }
                case DELAYED_ECHO -> {
                    // Queues an echo strike at the target's position after intervalSeconds. The
                    // cooldown is applied even when the 32-entry queue is full.
                    if (s.pending.size() < 32) { s.pending.add(new Pending(r.type(), r,
                            target.m_20182_(), now + ticks(r.intervalSeconds()), target.m_20148_()));
                        FeatureVisuals.indicator(source, r, target.m_20182_(), r.areaRadius(),
                                now + ticks(r.intervalSeconds())); }
                    cooldown(source, s, r);
                }
                default -> {}
            }
        }
        save(source, s);
    }

    /**
     * Attacker-side damage scaling runs first (execute, rested attacks, release of stored damage),
     * then defender-side reduction (guard, adaptive defense, absorption), all in one pass on the
     * same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingHurtEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0
                || event.getEntity().m_9236_().f_46443_ || internal()) return;
        if (event.getSource().m_7639_() instanceof Mob source
                && NativeTemplateSettings.managed(source)
                && !silenced(source) && AbilitySafety.offensive(source)
                && AbilitySafety.enemy(source, event.getEntity())) {
            State s = state(source);
            CombatFeaturesSpec spec = NativeTemplateSettings.features(source);
            Rule execute = spec.rule(Type.EXECUTE);
            // Execute multiplies damage against targets at or below healthPercent. For example, at
            // healthPercent 20 a target with 3 of 20 health qualifies (300 <= 400), and power 3
            // triples the hit.
            if (execute.enabled() && !silenced(source, Type.EXECUTE)
                    && source.m_217043_().m_188500_() * 100 < execute.tuning().number("chance")
                    && attackAllowed(event.getSource(), source, execute, false)
                    && ready(s, execute, now(source))
                    && event.getEntity().m_21223_() * 100
                    <= event.getEntity().m_21233_() * execute.healthPercent()) {
                event.setAmount((float) Math.min(1_000_000, event.getAmount() * execute.power()));
                cooldown(source, s, execute);
            }
            Rule rested = spec.rule(Type.CHARGED_NEXT_ATTACK);
            if (rested.enabled() && !silenced(source, Type.CHARGED_NEXT_ATTACK)
                    && attackAllowed(event.getSource(), source, rested, false)) {
                // A rested streak starts only after intervalSeconds without a qualifying hit and
                // off cooldown. It then boosts the next restedHits attacks, each one restarting
                // the cooldown.
                if (s.restedRemaining == 0
                        && now(source) - s.lastHit >= ticks(rested.intervalSeconds())
                        && ready(s, rested, now(source)))
                    s.restedRemaining = (int) rested.tuning().number("restedHits");
                if (s.restedRemaining > 0) {
                    event.setAmount(rested.tuning().flag("multiplyRested")
                            ? event.getAmount() * (float) rested.power()
                            : event.getAmount() + (float) rested.power());
                    s.restedRemaining--;
                    cooldown(source, s, rested);
                }
            }
            // Damage stored by ABSORB_DAMAGE is added to the mob's next enemy hit in full, unless
            // storageExpiry has passed. An expiry of 0 never expires.
            if (spec.enabled(Type.ABSORB_DAMAGE) && !silenced(source, Type.ABSORB_DAMAGE)
                    && s.stored > 0 && (spec.rule(Type.ABSORB_DAMAGE).tuning()
                    .number("storageExpiry") == 0
                    || now(source) - s.storedAt <= ticks(spec.rule(Type.ABSORB_DAMAGE)
                    .tuning().number("storageExpiry")))) {
                event.setAmount((float) Math.min(1_000_000, event.getAmount() + s.stored));
                s.stored = 0;
                save(source, s);
            }
        }
        if (event.getEntity() instanceof Mob source && NativeTemplateSettings.managed(source)
                && !silenced(source) && event.getSource().m_7639_() instanceof LivingEntity attacker
                && AbilitySafety.enemy(source, attacker)) {
            CombatFeaturesSpec spec = NativeTemplateSettings.features(source);
            if (!spec.enabled()) return;
            State s = state(source);
            long t = now(source);
            Rule guard = spec.rule(Type.DIRECTIONAL_GUARD);
            if (guard.enabled() && !silenced(source, Type.DIRECTIONAL_GUARD)
                    && source.m_217043_().m_188500_() * 100 < guard.tuning().number("chance")) {
                // Compares the horizontal facing with the direction to the attacker. guardAngle
                // 120 gives a threshold of cos 60° = 0.5, so hits within 60° of facing are
                // reduced, by projectileGuard for projectiles and by power otherwise.
                Vec3 facing = source.m_20154_().m_82542_(1, 0, 1).m_82541_();
                Vec3 direction = attacker.m_20182_().m_82546_(source.m_20182_()).m_82542_(1, 0, 1).m_82541_();
                if (facing.m_82526_(direction) >= Math.cos(Math.toRadians(guard.tuning().number("guardAngle") / 2)))
                    event.setAmount(event.getAmount() * (float)(1 - (event.getSource().m_7640_() instanceof Projectile
                            ? guard.tuning().number("projectileGuard") : guard.power()) / 100));
            }
            Rule defense = spec.rule(Type.ADAPTIVE_DEFENSE);
            if (defense.enabled() && !silenced(source, Type.ADAPTIVE_DEFENSE)
                    && defense.tuning().matches("damageFilter", event.getSource().m_269150_().m_203543_()
                    .map(key -> key.m_135782_().toString()).orElse(event.getSource().m_19385_()))) {
                // The damage type id only gates the filter. Counting uses the message id as the
                // type key.
                String type = event.getSource().m_19385_();
                // With "separateDefense", each damage type keeps its own streak, so switching
                // between types does not reset the others.
                if (defense.tuning().flag("separateDefense")) {
                    s.defenseHits = s.defenseCounts.getOrDefault(type, 0);
                    s.defenseUntil = s.defenseExpiry.getOrDefault(type, 0L);
                    s.damageType = type;
                }
                // A different type or a lapsed window restarts the streak. For example, with count
                // 3 and power 40, the third same-type hit inside the duration and every later one
                // take ×0.6.
                if (!type.equals(s.damageType) || t >= s.defenseUntil) { s.damageType = type; s.defenseHits = 0; }
                s.defenseHits++; s.defenseUntil = t + ticks(defense.durationSeconds());
                // Expired per-type counters are pruned, and the expiry map is trimmed to the same
                // keys.
                s.defenseCounts.keySet().removeIf(key -> s.defenseExpiry.getOrDefault(key, 0L) <= t);
                s.defenseExpiry.keySet().retainAll(s.defenseCounts.keySet());
                // At 64 tracked types, a new type wipes the table instead of growing it further.
                if (s.defenseCounts.size() >= 64 && !s.defenseCounts.containsKey(type)) {
                    s.defenseCounts.clear();
                    s.defenseExpiry.clear();
                }
                s.defenseCounts.put(type, s.defenseHits);
                s.defenseExpiry.put(type, s.defenseUntil);
                if (s.defenseHits >= defense.count()) {
                    event.setAmount(event.getAmount() * (float)(1
                            - Math.min(100, defense.power()) / 100));
                    attributeBonuses(source, defense);
                    FeatureVisuals.activation(source, defense, source.m_20182_());
                }
            }
            Rule absorb = spec.rule(Type.ABSORB_DAMAGE);
            if (absorb.enabled() && !silenced(source, Type.ABSORB_DAMAGE)) {
                // Reduces each enemy hit by absorbPercent and banks that part up to power. For
                // example, 10 damage at 30 percent becomes 7, with 3 stored.
                double absorbed = event.getAmount() * absorb.tuning().number("absorbPercent") / 100;
                s.storedAt = t;
                s.stored = Math.min(absorb.power(), s.stored + absorbed);
                event.setAmount((float) (event.getAmount() - absorbed));
                attributeBonuses(source, absorb);
                FeatureVisuals.activation(source, absorb, source.m_20182_());
            }
            save(source, s);
        }
    }

    @SubscribeEvent
    public static void blocked(ShieldBlockEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof Mob source)) return;
        shieldBlocked(source, event.getDamageSource(), event.getBlockedDamage());
    }

    /**
     * The attacker must be living. COUNTER is found by scanning the rule list for its first entry,
     * and succeeds only if release() changed something, which is what starts its cooldown.
     */
    public static void shieldBlocked(Mob source, DamageSource damageSource, float blockedDamage) {
        if (source.m_9236_().f_46443_ || blockedDamage <= 0 || internal()
                || !NativeTemplateSettings.managed(source) || silenced(source)
                || !(damageSource.m_7639_() instanceof LivingEntity attacker)) return;
        Rule r = null;
        for (Rule candidate : NativeTemplateSettings.features(source).rules())
            if (candidate.type() == Type.COUNTER) { r = candidate; break; }
        if (r == null || !r.enabled() || silenced(source, Type.COUNTER)) return;
        State s = state(source);
        if (source.m_217043_().m_188500_() * 100 >= r.tuning().number("chance")
                || !ready(s, r, now(source)) || !opportunity(source, attacker, r)) return;
        if (release(source, attacker, attacker.m_20182_(), r)) cooldown(source, s, r);
    }

    /**
     * Handles three death cases in turn: the killer's streak, soul gains for collectors, and the
     * dead mob's own split and death ability.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity dead = event.getEntity();
        if (event.getSource().m_7639_() instanceof Mob source && NativeTemplateSettings.managed(source)
                && deathEnemy(source, dead) && AbilitySafety.offensive(source)) {
            Rule r = NativeTemplateSettings.features(source).rule(Type.KILL_STREAK);
            if (r.enabled() && !silenced(source, r.type())
                    && source.m_217043_().m_188500_() * 100 < r.tuning().number("chance")
                    && r.tuning().matches("mobFilter",
                            EntityType.m_20613_(dead.m_6095_()).toString())) {
            State s = state(source);
            long t = now(source);
            // A lapsed streak restarts from 0. The streak then grows by gain, capped at count. For
            // example, count 5 and gain 1 give 1, 2 and so on up to 5. With power 10, three kills
            // give a +0.3 total multiplier until streakUntil.
            s.streak = Math.min(r.count(), (t > s.streakUntil ? 0 : s.streak) + (int) r.tuning().number("gain"));
            s.streakUntil = t + ticks(r.durationSeconds());
            s.resourceTimes.put(Type.KILL_STREAK, t);
            if (r.tuning().bonuses().isEmpty())
                timedAttribute(source, Attributes.f_22283_, "streak", s.streak * r.power() / 100,
                        AttributeModifier.Operation.MULTIPLY_TOTAL, s.streakUntil);
            else bonuses(source, source, r, r.tuning().bonuses());
            attributeBonuses(source, r);
            FeatureVisuals.activation(source, r, source.m_20182_());
            save(source, s); }
        }
        // A copy is iterated because collectors may be removed from the set during the loop.
        // Collectors must be in the same level, alive and within range of the death.
        for (Mob collector : new ArrayList<>(SOUL_COLLECTORS)) {
            if (collector.m_9236_() != level || !collector.m_6084_() || collector.m_213877_()) continue;
            Rule r = NativeTemplateSettings.features(collector).rule(Type.SOULS);
            if (!r.enabled() || silenced(collector, r.type()) || !deathEnemy(collector, dead)
                    || collector.m_20280_(dead) > r.range() * r.range()) continue;
            State s = state(collector);
            if (!r.tuning().matches("mobFilter", EntityType.m_20613_(dead.m_6095_()).toString())) continue;
            s.souls = Math.min((int) r.tuning().number("resourceLimit"), s.souls + (int) r.tuning().number("gain"));
            s.resourceTimes.put(Type.SOULS, now(collector));
            save(collector, s);
            FeatureVisuals.activation(collector, r, collector.m_20182_());
        }
        if (dead instanceof Mob source && NativeTemplateSettings.managed(source)) {
            Rule split = NativeTemplateSettings.features(source).rule(Type.DEATH_SPLIT);
            if (split.enabled() && !silenced(source, Type.DEATH_SPLIT)
                    && source.m_217043_().m_188500_() * 100 < split.tuning().number("chance")) {
                State s = state(source);
                // The once set makes the split happen at most once per mob, even if death fires
                // again. It is saved before spawning.
                if (s.once.add(Type.DEATH_SPLIT)) {
                    save(source, s);
                    deathSplit(source, split);
                }
            }
        }
        if (!(dead instanceof Mob source) || !NativeTemplateSettings.managed(source)
                || silenced(source)) return;
        Rule r = NativeTemplateSettings.features(source).rule(Type.DEATH_ABILITY);
        if (!r.enabled() || silenced(source, r.type())
                || source.m_217043_().m_188500_() * 100 >= r.tuning().number("chance")) return;
        State s = state(source);
        // The death ability likewise fires once, and is marked before it runs.
        if (s.once.contains(Type.DEATH_ABILITY)) return;
        s.once.add(Type.DEATH_ABILITY);
        save(source, s);
        deathRelease(source, r);
    }

    /**
     * Schedules death-split spawns under the death context, at the death position or "spawnOffset"
     * ahead.
     */
    private static void deathSplit(Mob source, Rule r) {
        duringDeath(source, () -> FeatureSummons.schedule(source, null, r,
                r.tuning().flag("deathAtPosition") ? source.m_20182_()
                        : source.m_20182_().m_82549_(source.m_20154_()
                        .m_82542_(1, 0, 1).m_82541_().m_82490_(r.tuning()
                        .number("spawnOffset"))), true));
    }

    /**
     * Skipped entirely in cease-fire stance. Otherwise each result runs under the death context.
     * HEAL and beneficial EFFECT target friendly mobs nearby, not the dead mob. Other results aim
     * at the first enemy in targetOrder.
     */
    private static void deathRelease(Mob source, Rule r) {
        if (CombatService.stance(source) == CombatStance.CEASE_FIRE) return;
        duringDeath(source, () -> {
            List<LivingEntity> nearbyEnemies = ordered(source,
            enemies(source, source.m_20182_(), r.areaRadius()), r);
            LivingEntity target = nearbyEnemies.stream().findFirst().orElse(null);
            for (Result result : r.tuning().results().isEmpty() ? List.of(r.result())
                    : r.tuning().results()) {
                if (result == Result.HEAL) {
                    for (LivingEntity ally : nearby(source, r.areaRadius()))
                        if (ally != source && AbilitySafety.friendly(source, ally))
                            ally.m_5634_((float) r.power());
                } else if (result == Result.EFFECT) {
                    if (!r.tuning().bonuses().isEmpty()) {
                        outcomeEffects(source, source.m_20182_(), r);
                        continue;
                    }
                    MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(r.effectId()));
                    if (effect == null) continue;
                    for (LivingEntity ally : nearby(source, r.areaRadius()))
                        if (effect.m_19483_() == MobEffectCategory.HARMFUL
                                ? deathEnemy(source, ally) : AbilitySafety.friendly(source, ally))
                            effect(source, ally, effect, ticks(r.durationSeconds()), r.level());
                } else {
                    releaseResult(source, target, source.m_20182_(), r, result);
                }
            }
            attributeBonuses(source, r);
            FeatureVisuals.activation(source, r, source.m_20182_());
            FeatureVisuals.indicator(source, r, source.m_20182_(), r.areaRadius(), now(source) + 11);
        });
    }
    /**
     * A second lowest-priority damage handler, on the defender side. Friendly bond mobs absorb
     * part of the damage first, then LAST_STAND can cap a lethal hit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finalDefense(LivingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0 || event.getEntity().m_9236_().f_46443_
                || internal()) return;
        LivingEntity entity = event.getEntity();
        ArrayList<Mob> bondMembers = new ArrayList<>();
        // Eligible bond mobs are friendly, in range of the victim, above their healthPercent and
        // above bondMinHealth.
        for (Mob bond : new ArrayList<>(BONDS)) if (bond != entity && bond.m_9236_() == entity.m_9236_()
                && bond.m_6084_() && !bond.m_213877_() && !silenced(bond, Type.DAMAGE_BOND)
                && AbilitySafety.friendly(bond, entity)) {
            Rule r = NativeTemplateSettings.features(bond).rule(Type.DAMAGE_BOND);
            if (r.enabled() && bond.m_20280_(entity) <= r.areaRadius() * r.areaRadius()
                    && bond.m_21223_() * 100 > bond.m_21233_() * r.healthPercent()
                    && bond.m_21223_() > r.tuning().number("bondMinHealth")) bondMembers.add(bond);
        }
        // Sorted by distance, then by UUID string, so ties resolve the same way every time.
        bondMembers.sort(Comparator.comparingDouble((Mob m) -> m.m_20280_(entity))
                .thenComparing(m -> m.m_20148_().toString()));
        if (!bondMembers.isEmpty()) {
            Rule first = NativeTemplateSettings.features(bondMembers.get(0))
                    .rule(Type.DAMAGE_BOND);
            boolean split = first.tuning().value("bondDistribution").equals("SPLIT");
            int targetsToUse = split ? bondMembers.size() : 1;
            float originalAmount = event.getAmount();
            // The nearest member's rule sets power and distribution for everyone. For example, 10
            // damage at power 50 transfers 5: SPLIT over two members gives 2.5 each, but a member
            // at 4 health with bondMinHealth 3 gives only 1, so the hit becomes 6.5.
            float remainingToTransfer = originalAmount * (float) first.power() / 100;
            float totalTransferred = 0;
            for (int index = 0; index < targetsToUse; index++) {
                Mob bond = bondMembers.get(index);
                Rule r = NativeTemplateSettings.features(bond).rule(Type.DAMAGE_BOND);
                float share = Math.min(remainingToTransfer / targetsToUse,
                        (float) Math.max(0, bond.m_21223_() - r.tuning().number("bondMinHealth")));
                bond.m_21153_(bond.m_21223_() - share);
                bond.f_19864_ = true;
                totalTransferred += share;
                attributeBonuses(bond, r);
                FeatureVisuals.activation(bond, r, bond.m_20182_());
            }
            event.setAmount(Math.max(0, event.getAmount() - totalTransferred));
        }
        if (!(entity instanceof Mob source) || !NativeTemplateSettings.managed(source)
                || silenced(source)) return;
        Rule r = NativeTemplateSettings.features(source).rule(Type.LAST_STAND);
        if (!r.enabled() || silenced(source, r.type())
                || source.m_217043_().m_188500_() * 100 >= r.tuning().number("chance")) return;
        State s = state(source);
        // Fires only on a hit at least as large as current health. For example, 9 damage at 6
        // health with surviveHealth 1 becomes 5, leaving 1. A hit of 5 does not trigger it.
        if (!usesLeft(s, r) || !ready(s, r, now(source))
                || event.getAmount() < source.m_21223_()) return;
        event.setAmount((float) Math.max(0, source.m_21223_() - r.tuning()
                .number("surviveHealth")));
        use(s, r);
        cooldown(source, s, r);
        if (r.tuning().bonuses().isEmpty())
            effect(source, source, MobEffects.f_19617_, ticks(r.durationSeconds()),
                    Math.max(1, (int) Math.ceil(r.power() / 4)));
        else bonuses(source, source, r, r.tuning().bonuses());
        save(source, s);
    }

    /**
     * Shows the silencing rule's indicator around the silenced mob every ten clock units.
     * Oversized or unparsable JSON is ignored.
     */
    private static void silenceVisual(LivingEntity entity) {
        if (!(entity instanceof Mob source)
                || source.getPersistentData().m_128454_(SILENCED) <= now(source)
                || Math.floorMod(now(source) + source.m_19879_(), 10) != 0) return;
        String json = source.getPersistentData().m_128461_(SILENCED + ":visual");
        if (json.isBlank() || json.length() > 65_536) return;
        try {
            Rule rule = TemplateCodec.GSON.fromJson(json, Rule.class);
            FeatureVisuals.indicator(source, rule, source.m_20182_(),
                    Math.max(.4, source.m_20205_() / 2), source.getPersistentData()
                            .m_128454_(SILENCED));
        } catch (RuntimeException ignored) {}
    }

    /**
     * A useLimit of 0 means unlimited. A recorded once-use counts as at least one use, so a limit
     * of 1 blocks further uses.
     */
    private static boolean usesLeft(State s, Rule r) {
        return r.tuning().number("useLimit") == 0
                || Math.max(s.uses.getOrDefault(r.type(), 0), s.once.contains(r.type()) ? 1 : 0)
                < r.tuning().number("useLimit");
    }
    private static void use(State s, Rule r) { s.uses.merge(r.type(), 1, Integer::sum); s.once.add(r.type()); }
    /**
     * DIRECT needs the mob itself as the direct damage entity, and PROJECTILE needs a projectile.
     * Unknown values reject every attack.
     */
    private static boolean attackAllowed(DamageSource source, Mob mob, Rule rule, boolean legacyAll) {
        String value = rule.tuning().value("attackFilter");
        if (legacyAll && !rule.tuning().values().containsKey("attackFilter")) value = "ALL";
        return value.equals("ALL")
                || value.equals("DIRECT") && source.m_7640_() == mob
                || value.equals("PROJECTILE") && source.m_7640_() instanceof Projectile;
    }
    /**
     * Returns a sorted copy. Unknown orders sort by lowest health fraction. RANDOM shuffles with a
     * seed drawn from the mob's random source.
     */
    private static List<LivingEntity> ordered(Mob source, List<LivingEntity> input, Rule rule) {
        ArrayList<LivingEntity> out = new ArrayList<>(input);
        Comparator<LivingEntity> comparator = switch (rule.tuning().value("targetOrder")) {
            case "NEAREST" -> Comparator.comparingDouble(source::m_20280_);
            case "FARTHEST" -> Comparator.<LivingEntity>comparingDouble(e -> source.m_20280_(e)).reversed();
            case "HIGHEST_HEALTH" -> Comparator.<LivingEntity>comparingDouble(e -> e.m_21223_()
                    / e.m_21233_()).reversed();
            default -> Comparator.comparingDouble(e -> e.m_21223_() / e.m_21233_());
        };
        if (rule.tuning().value("targetOrder").equals("RANDOM"))
            Collections.shuffle(out, new Random(source.m_217043_().m_188505_()));
        else out.sort(comparator);
        return out;
    }
    /**
     * Same side split as aura(), but the enemy test switches to deathEnemy during death actions.
     */
    private static boolean selectedSide(Mob source, LivingEntity target, Set<Side> sides) {
        return target == source ? sides.contains(Side.SELF)
                : AbilitySafety.friendly(source, target) ? sides.contains(Side.ALLIES)
                : (deathActive(source) ? deathEnemy(source, target) : enemy(source, target))
                ? sides.contains(Side.ENEMIES) : sides.contains(Side.NEUTRALS);
    }
    /**
     * Each bonus effect goes to every entity in the sphere whose side matches, with -1 duration
     * for infinite bonuses.
     */
    private static void outcomeEffects(Mob source, Vec3 point, Rule rule) {
        for (AuraRule bonus : rule.tuning().bonuses()) {
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.m_135820_(bonus.effectId()));
            if (effect == null) continue;
            for (LivingEntity target : source.m_9236_().m_45976_(LivingEntity.class,
                    new AABB(point, point).m_82400_(rule.areaRadius())))
                if (target.m_20182_().m_82557_(point) <= rule.areaRadius() * rule.areaRadius()
                        && selectedSide(source, target, bonus.sides()))
                    effect(source, target, effect, bonus.infinite() ? -1
                            : ticks(bonus.durationSeconds()), bonus.level());
        }
    }
    /**
     * Each attribute change gets a key from source, rule type and list index, so reapplying
     * replaces the previous modifier. Friendly targets never receive negative amounts.
     */
    private static void attributeBonuses(Mob source, Rule rule) {
        int index = 0;
        for (FeatureTuning.AttributeChange change : rule.tuning().attributes()) {
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.m_135820_(change.attribute()));
            if (attribute == null) continue;
            String key = "bonus:" + source.m_20148_() + ":" + rule.type() + ":" + index++;
            for (LivingEntity target : nearby(source, rule.areaRadius()))
                if (selectedSide(source, target, change.sides())
                        && (!AbilitySafety.friendly(source, target) || !(change.amount() < 0)))
                    timedAttribute(target, attribute, key, change.amount(),
                            AttributeModifier.Operation.m_22236_(change.operation()),
                            now(source) + ticks(change.duration()));
        }
    }
    /**
     * With "selectedBonusRecipients", each reward reaches every matching side around the source.
     * Otherwise it goes only to the given centre entity.
     */
    private static void bonuses(Mob source, LivingEntity center, Rule rule, List<AuraRule> rewards) {
        for (AuraRule reward : rewards) {
            MobEffect selected = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(reward.effectId()));
            if (rule.tuning().flag("selectedBonusRecipients")) {
                for (LivingEntity target : nearby(source, rule.areaRadius()))
                    if (selectedSide(source, target, reward.sides()))
                        effect(source, target, selected, reward.infinite() ? -1
                                : ticks(reward.durationSeconds()), reward.level());
            } else effect(source, center, selected, reward.infinite() ? -1
                    : ticks(reward.durationSeconds()), reward.level());
        }
    }
    /**
     * Horizontal push away from the centre by "push", plus an upward "lift", with no cap unlike
     * push().
     */
    private static void pushConfigured(LivingEntity target, Vec3 center, Rule rule) {
        Vec3 direction = target.m_20182_().m_82546_(center).m_82542_(1, 0, 1).m_82541_();
        target.m_20256_(target.m_20184_().m_82549_(direction.m_82490_(rule.tuning().number("push"))
                .m_82520_(0, rule.tuning().number("lift"), 0)));
        target.f_19864_ = true;
    }

    private static void maintainResources(Mob source, State state, LivingEntity target, long now) {
        UUID targetId = target == null ? null : target.m_20148_();
        for (Type type : new Type[] {Type.COMBO, Type.MARKS, Type.ENERGY, Type.SOULS,
                Type.KILL_STREAK, Type.ABSORB_DAMAGE}) {
            Rule r = NativeTemplateSettings.features(source).rule(type);
            // A resource resets when no gain happened for "decay", or, with "resetTarget", when
            // the current target differs from the stored one. A missing timestamp counts as now,
            // so nothing decays before the first gain.
            boolean reset = r.tuning().number("decay") > 0
                    && now - state.resourceTimes.getOrDefault(type, now) >= ticks(r.tuning().number("decay"))
                    || r.tuning().flag("resetTarget") && !Objects.equals(state.resourceTarget, targetId);
            if (reset) {
                state.resourceTimes.put(type, now);
                switch (type) {
                    case COMBO -> state.hits = 0;
                    case MARKS -> state.marks.clear();
                    case ENERGY -> state.energy = 0;
                    case SOULS -> state.souls = 0;
                    default -> {}
                }
                save(source, state);
            }
            // The kill streak falls to 0 once its window has passed, even without a reset rule.
            if (type == Type.KILL_STREAK && state.streak > 0 && now >= state.streakUntil) {
                state.streak = 0;
                save(source, state);
            }
            if (type == Type.ABSORB_DAMAGE && state.stored > 0
                    && r.tuning().number("storageExpiry") > 0
                    && now - state.storedAt >= ticks(r.tuning().number("storageExpiry"))) {
                state.stored = 0;
                save(source, state);
            }
            if (!r.enabled() || !r.tuning().flag("resourceIndicator")) continue;
            // Builds the optional resource indicator. MARKS shows its highest per-target count,
            // and the indicator size is 0.1 per point, capped at 2.
            int count = switch (type) {
                case COMBO -> state.hits;
                case ENERGY -> state.energy;
                case SOULS -> state.souls;
                case KILL_STREAK -> state.streak;
                case ABSORB_DAMAGE -> (int) state.stored;
                default -> state.marks.values().stream().mapToInt(Integer::intValue).max().orElse(0);
            };
            if (count > 0) FeatureVisuals.indicator(source, r, source.m_20182_().m_82520_(0, source.m_20206_() + .2, 0),
                    Math.min(2, .1 * count), now + 11);
        }
        // The stored target is updated after all checks, so resetTarget compares against the
        // previous pass.
        if (!Objects.equals(state.resourceTarget, targetId)) {
            state.resourceTarget = targetId;
            save(source, state);
        }
    }

    /**
     * Builds the modifier UUID from the suffix, so the same suffix always replaces the same
     * modifier. The record in TIMED_ATTRIBUTES lets expireAttributes remove or restore it.
     */
    private static void timedAttribute(LivingEntity entity, Attribute attribute, String suffix,
            double amount, AttributeModifier.Operation operation, long until) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) return;
        UUID id = UUID.nameUUIDFromBytes(("hyrm:" + suffix).getBytes(StandardCharsets.UTF_8));
        instance.m_22120_(id);
        instance.m_22118_(new AttributeModifier(id, "HYRM temporary feature", amount, operation));
        CompoundTag tag = entity.getPersistentData().m_128469_(TIMED_ATTRIBUTES);
        CompoundTag entry = new CompoundTag();
        entry.m_128356_("expires", until);
        entry.m_128359_("attribute", ForgeRegistries.ATTRIBUTES.getKey(attribute).toString());
        entry.m_128347_("amount", amount);
        entry.m_128405_("operation", operation.m_22235_());
        tag.m_128365_(id.toString(), entry);
        entity.getPersistentData().m_128365_(TIMED_ATTRIBUTES, tag);
    }
    /**
     * Every ten clock units it removes expired modifiers and restores missing ones from their
     * saved record. Records with bad values or ids are deleted, and the tag itself is removed once
     * empty.
     */
    private static void expireAttributes(LivingEntity entity) {
        if (!entity.getPersistentData().m_128441_(TIMED_ATTRIBUTES)
                || Math.floorMod(now(entity) + entity.m_19879_(), 10) != 0) return;
        CompoundTag tag = entity.getPersistentData().m_128469_(TIMED_ATTRIBUTES);
        for (String key : new HashSet<>(tag.m_128431_())) try {
            CompoundTag entry = tag.m_128469_(key);
            UUID id = UUID.fromString(key);
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(
                    entry.m_128461_("attribute")));
            AttributeInstance instance = attribute == null ? null : entity.m_21051_(attribute);
            if (now(entity) >= entry.m_128454_("expires")) {
                if (instance != null) instance.m_22120_(id);
                tag.m_128473_(key);
            } else if (instance != null && instance.m_22111_(id) == null
                    && entry.m_128425_("amount", 6)) {
                double amount = entry.m_128459_("amount");
                int operation = entry.m_128451_("operation");
                if (!Double.isFinite(amount) || Math.abs(amount) > 1_000_000
                        || operation < 0 || operation > 2) {
                    tag.m_128473_(key);
                } else instance.m_22118_(new AttributeModifier(id, "HYRM temporary feature",
                        amount, AttributeModifier.Operation.m_22236_(operation)));
            }
        } catch (IllegalArgumentException ignored) { tag.m_128473_(key); }
        if (tag.m_128456_()) entity.getPersistentData().m_128473_(TIMED_ATTRIBUTES);
    }

    /**
     * Saves the cached State and removes the mob's auras when it leaves a server level, so
     * recipients do not keep its effects. The mob is also removed from the lookup sets.
     */
    @SubscribeEvent public static void left(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel && event.getEntity() instanceof Mob mob) {
            State state = STATES.remove(mob);
            if (state != null) {
                cleanupAuras(mob, state, Set.of());
                save(mob, state);
            }
            BONDS.remove(mob);
            SOUL_COLLECTORS.remove(mob);
            AuraLedger.clear(mob);
        }
    }
    /**
     * Clears every static cache on shutdown, so nothing from one server run carries into the next.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) {
        STATES.clear(); BONDS.clear(); SOUL_COLLECTORS.clear(); AuraLedger.clearAll(); FeatureVisuals.clear();
    }
}
