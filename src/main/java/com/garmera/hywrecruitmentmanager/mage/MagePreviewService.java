/*
 * Runs server-side preview scenes in a dedicated dimension so a player can watch a draft unit
 * template act before saving it. A request builds an arena strip for that player, spawns the
 * caster and a target plus any role-specific extras, and records the scene in a per-viewer
 * Session. The end-of-tick server hook then drives the chosen spell, projectile, potion, skill,
 * feature or battle simulation, and calls frame to send snapshots of every tracked actor to the
 * viewer. Event hooks feed sounds, block changes, level and entity events, particles and newly
 * joined entities into the matching session, and the CAST thread-local attributes code run through
 * invoke to its session. stop tears a session down and releases its slot; logout and server
 * shutdown call it.
 */
package com.garmera.hywrecruitmentmanager.mage;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.abilities.ImpactRuntime;
import com.garmera.hywrecruitmentmanager.abilities.IndependentProjectiles;
import com.garmera.hywrecruitmentmanager.abilities.NormalAttackPolicy;
import com.garmera.hywrecruitmentmanager.abilities.PointAttack;
import com.garmera.hywrecruitmentmanager.abilities.SafePotionAbilities;
import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.combat.AlliedEffects;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.ForcedBowPoseState;
import com.garmera.hywrecruitmentmanager.combat.NativeSupplyBridge;
import com.garmera.hywrecruitmentmanager.combat.features.CombatFeaturesRuntime;
import com.garmera.hywrecruitmentmanager.combat.features.FeatureSummons;
import com.garmera.hywrecruitmentmanager.compat.RecruitmentContextContracts;
import com.garmera.hywrecruitmentmanager.editor.TemplateStore;
import com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.BowGrip;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.MageSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SkillSpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.runtime.JockeySpawns;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.TemplateAppearance;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;
import com.garmera.hywrecruitmentmanager.unit.SpawnDescendants;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.utils.RelationOwnerMarkedEntity;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class MagePreviewService {
    /**
     * Level key of the preview dimension; preview() and every hook compare against it, so nothing
     * outside this level is affected.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("hyw_recruitment_manager", "mage_preview"));
    /**
     * Dimension type key built on the same location as DIMENSION.
     */
    public static final ResourceKey<DimensionType> DIMENSION_TYPE = ResourceKey.m_135785_(Registries.f_256787_,
            DIMENSION.m_135782_());
    /**
     * Reflective handles on the item map and lock inside SynchedEntityData; snapshotData reads the
     * map while holding the read side of the lock. A failed lookup fails class initialization
     * rather than a single frame.
     */
    private static final Field DATA_ITEMS = ObfuscationReflectionHelper.findField(SynchedEntityData.class, "f_135345_");
    private static final Field DATA_LOCK = ObfuscationReflectionHelper.findField(SynchedEntityData.class, "f_135346_");
    /**
     * One session per viewer, keyed by the viewer's UUID; request caps the map at 8 entries and
     * slot() allows 16 slot indices.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Time of each player's last accepted request on the m_129921_ counter, used by the 20-count
     * throttle in request and removed at logout.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /**
     * Slot index to the m_129921_ value at which stop released it; slot() refuses a slot until 2
     * counts have passed.
     */
    private static final Map<Integer, Long> RELEASED_SLOTS = new HashMap<>();
    /**
     * Session whose code is currently running inside invoke; joined, castComplete and executing
     * read it to attribute spawns and results to that session.
     */
    private static final ThreadLocal<Session> CAST = new ThreadLocal<>();

    /**
     * Mutable state of one viewer's scene; it is read and written by request, the tick handler,
     * the event hooks and frame.
     */
    private static final class Session {
        ServerPlayer viewer;
        ServerLevel level;
        /**
         * token identifies the draft request and is written onto actors as HYRMPreviewSession;
         * owner is a random UUID given to side 1 as relation owner and enlistment owner.
         */
        UUID token, owner;
        Mob caster;
        LivingEntity target;
        MageSpec.Spell spell;
        MageSpec.Rule rule;
        /**
         * Exactly one of spell/rule, projectile, potion, feature or skills is set for a non-battle
         * scene, and the tick handler picks its branch in the order skills, feature, potion,
         * projectile, spell.
         */
        AbilitySpec.ProjectileRule projectile;
        AbilitySpec.PotionRule potion;
        CombatFeaturesSpec.Rule feature;
        SkillSpec skills;
        /**
         * Holds the whole parsed draft for every kind, not just feature previews; tickSkill,
         * tickFeature, the spell path and battle actor creation all build from it.
         */
        EntitySpec featureSpec;
        Mob ally;
        /**
         * When set, the projectile preview aims at a point (aim) in front of a wall instead of at
         * a living target, and target stays null.
         */
        boolean blockTarget;
        int shots;
        /**
         * Elapsed tick at or after which the next projectile shot or the potion salvo may run; 0
         * means not yet scheduled.
         */
        long nextShot;
        /**
         * Arena origin at (slot * 128, 80, 0); all stage blocks, frame offsets and proximity
         * checks are relative to it.
         */
        BlockPos center;
        /**
         * Level time at session start; elapsed is measured from it and it is advanced while paused
         * so elapsed stops growing.
         */
        long started;
        /**
         * Remaining cast ticks for the spell path, counted down once per tick after the cast
         * starts.
         */
        int duration;
        /**
         * begun marks that the action started and done that it finished or failed; frame maps them
         * to cast phase 0, 1 or 2.
         */
        boolean begun, done;
        String message = "Preparing preview";
        int slot;
        Vec3 aim;
        /**
         * Buffers filled by the sound, particle and event hooks between frames and drained by
         * frame, each with its own size cap.
         */
        final List<MagePreviewNetwork.Sound> sounds = new ArrayList<>();
        final List<byte[]> particles = new ArrayList<>();
        final List<CompoundTag> events = new ArrayList<>();
        /**
         * Cast data captured by castComplete, merged into the caster's snapshot once done is set;
         * reset before each cast or recast.
         */
        CompoundTag completedCast = new CompoundTag();
        /**
         * Second hostile actor for SELF_ESCAPE, or the target itself for COUNTER, faced toward the
         * caster by faceActors and cancelled in stop.
         */
        Mob threat;
        MageSpec.Spell counterSpell;
        /**
         * Native recasts still allowed, read from MageBridge.recastCount after the first
         * successful cast; castSequence counts finished or aborted casts and is sent to the
         * viewer.
         */
        int recasts;
        int castSequence;
        long recastAt;
        boolean recastPending;
        /**
         * Scene options from the viewer; customScene turns on opponent controls, and the feature
         * scenario consults them only when customScene is set.
         */
        PreviewSceneOptions options = PreviewSceneOptions.DEFAULT;
        boolean customScene;
        boolean battle;
        boolean paused;
        /**
         * Total ticks spent paused in a battle; subtracted from level time in each frame and
         * copied onto actors as HYRMPreviewPausedTicks.
         */
        long pausedTicks;
        final List<Mob> army = new ArrayList<>();
        final List<Mob> enemies = new ArrayList<>();
        /**
         * UUIDs of every entity belonging to the scene, plus the exact objects; explicitActor and
         * previewActor require the stored object itself, not just a matching UUID.
         */
        final Set<UUID> actors = new HashSet<>();
        final Map<UUID, Entity> actorReferences = new HashMap<>();
        /**
         * terrain remembers the last block state sent per local position; changedTerrain queues
         * local positions reported by blockChanged, in arrival order, for frame to diff.
         */
        final Map<BlockPos, BlockState> terrain = new HashMap<>();
        final Set<BlockPos> changedTerrain = new LinkedHashSet<>();
    }

    private MagePreviewService() {}

    /**
     * Null-safe gate used by most public methods: true only for a non-null entity whose level key
     * equals DIMENSION.
     */
    public static boolean preview(Entity entity) {
        return entity != null && entity.m_9236_().m_46472_().equals(DIMENSION);
    }

    /**
     * Accepts an actor only when it is in the preview level on a ServerLevel, carries a
     * HYRMPreviewSession UUID, and a session in that same level has that token and stores this
     * very object in actorReferences; a different object sharing the UUID fails.
     */
    public static boolean explicitActor(Entity actor) {
        return actor.m_9236_() instanceof ServerLevel level && preview(actor) && level.m_7654_().m_18695_()
                && actor.getPersistentData().m_128403_("HYRMPreviewSession")
                && SESSIONS.values().stream().anyMatch(s -> s.level == level
                && s.token.equals(actor.getPersistentData().m_128342_("HYRMPreviewSession"))
                && s.actorReferences.get(actor.m_20148_()) == actor);
    }

    /**
     * Resolves an id and UUID sent from the viewer's client into one of that viewer's own actors.
     * The session must belong to this viewer and list the UUID; when no stored reference exists
     * the level is searched by UUID. The result must also match the numeric id and sit in the
     * session level, else null.
     */
    public static Mob previewActor(ServerPlayer viewer, int id, UUID uuid) {
        if (viewer == null || uuid == null || !viewer.m_20194_().m_18695_()) {
            return null;
        }
        Session session = SESSIONS.get(viewer.m_20148_());
        if (session == null || session.viewer != viewer || !session.actors.contains(uuid)) {
            return null;
        }
        Entity actor = session.actorReferences.get(uuid);
        if (actor == null) {
            actor = session.level.m_8791_(uuid);
        }
        return actor instanceof Mob mob && mob.m_19879_() == id && mob.m_20148_().equals(uuid)
                && mob.m_9236_() == session.level && mob.m_6084_() && !mob.m_213877_() ? mob : null;
    }

    /**
     * Dummies are marked by prepareActor(actor, true); helpers skips them so they are never
     * enlisted or given targets.
     */
    public static boolean isDummy(Entity entity) {
        return preview(entity) && entity.getPersistentData().m_128471_("HYRMPreviewDummy");
    }

    /**
     * Tri-state answer for whether two preview entities are allies: null means no opinion, so
     * callers fall back to their usual rules. Both sides are first mapped through
     * AlliedEffects.owner, must carry the same session token, and must both have a nonzero side.
     * Example: sides 1 and 1 give TRUE, 1 and 2 give FALSE, 1 and 0 give null.
     */
    public static Boolean relation(Entity first, Entity second) {
        if (!preview(first) || !preview(second) || first.m_9236_().f_46443_ || first.m_9236_() != second.m_9236_()) {
            return null;
        }
        first = AlliedEffects.owner(first);
        second = AlliedEffects.owner(second);
        if (first == null || second == null) {
            return null;
        }
        CompoundTag firstData = first.getPersistentData();
        CompoundTag secondData = second.getPersistentData();
        if (!firstData.m_128403_("HYRMPreviewSession") || !secondData.m_128403_("HYRMPreviewSession")
                || !firstData.m_128342_("HYRMPreviewSession").equals(secondData.m_128342_("HYRMPreviewSession"))) {
            return null;
        }
        int firstSide = firstData.m_128451_("HYRMPreviewSide");
        int secondSide = secondData.m_128451_("HYRMPreviewSide");
        return firstSide == 0 || secondSide == 0 ? null : Boolean.valueOf(firstSide == secondSide);
    }

    /**
     * The flag is set by request on non-battle casters, whose actions are driven by the tick
     * handler rather than by their own AI.
     */
    public static boolean manualSimulation(Entity entity) {
        return preview(entity) && entity.getPersistentData().m_128471_("HYRMPreviewManualSimulation");
    }

    /**
     * True only while invoke is running code for a session whose caster is this exact entity.
     */
    public static boolean executing(Entity entity) {
        Session session = CAST.get();
        return session != null && session.caster == entity;
    }

    /**
     * The plain target call always runs; only inside the preview dimension is the same target
     * copied into the brain memory, and only when the brain has that memory registered. A null
     * target erases the memory instead of storing null.
     */
    public static void previewTargetMemory(Mob actor, LivingEntity target) {
        actor.m_6710_(target);
        if (!preview(actor)) {
            return;
        }
        MemoryModuleType<LivingEntity> memory = MemoryModuleType.f_26372_;
        if (actor.m_6274_().m_21876_(memory, MemoryStatus.REGISTERED)) {
            if (target == null) {
                actor.m_6274_().m_21936_(memory);
            } else {
                actor.m_6274_().m_21879_(memory, target);
            }
        }
    }

    /**
     * Holds an actor still for scripted scenes: both goal selectors get an always-true predicate,
     * navigation and target are cleared, and spawn_hold is set. The dummy flag decides whether
     * helpers and isDummy treat it as a passive prop.
     */
    public static void prepareActor(Mob actor, boolean dummy) {
        actor.m_21557_(false);
        actor.f_21345_.m_262460_(goal -> true);
        actor.f_21346_.m_262460_(goal -> true);
        actor.m_21573_().m_26573_();
        actor.m_6710_(null);
        actor.m_21530_();
        actor.m_20095_();
        actor.getPersistentData().m_128379_("HYRMPreviewActor", true);
        actor.getPersistentData().m_128379_("HYRMPreviewDummy", dummy);
        actor.getPersistentData().m_128379_("hyw_recruitment_manager:spawn_hold", true);
    }

    /**
     * Spell preview: every mode flag false, so request validates a single spell usage rule.
     */
    public static void request(ServerPlayer player, MagePreviewNetwork.Request request) {
        request(player, request, false, false, false, false);
    }

    /**
     * Projectile preview; projectilePreview is true, which also keeps request from reading the
     * spell rule, which stays null here.
     */
    public static void requestProjectile(ServerPlayer player, MagePreviewNetwork.ProjectileRequest request) {
        request(player, new MagePreviewNetwork.Request(request.token(), request.json()), true, request.blockTarget(),
                false, false);
    }

    /**
     * Feature preview passes projectilePreview true as well, so the spell-rule checks in request
     * are skipped for it.
     */
    public static void requestFeature(ServerPlayer player, MagePreviewNetwork.FeatureRequest request) {
        request(player, new MagePreviewNetwork.Request(request.token(), request.json()), true, false, true, false);
    }

    /**
     * Skill preview; like features it sets projectilePreview true so session.rule is never
     * dereferenced.
     */
    public static void requestSkill(ServerPlayer player, MagePreviewNetwork.SkillRequest request) {
        request(player, new MagePreviewNetwork.Request(request.token(), request.json()), true, false, false, true);
    }

    /**
     * kind selects the mode: 0 spell, 1 projectile, 2 feature, 3 skill, 4 potion. Every kind but 0
     * sets projectilePreview, and request checks potion, skill, feature, then projectile, so kind
     * 2 still runs as a feature. An out-of-range kind or a distance that PreviewDistance.validate
     * rejects is dropped without a reply.
     */
    public static void requestScene(ServerPlayer player, MagePreviewNetwork.SceneRequest request) {
        if (request.kind() < 0 || request.kind() > 4) {
            return;
        }
        try {
            PreviewDistance.validate(request.distance());
        } catch (IllegalArgumentException bad) {
            return;
        }
        request(player, new MagePreviewNetwork.Request(request.token(), request.json()), request.kind() != 0,
                request.blockTarget(), request.kind() == 2, request.kind() == 3, request.kind() == 4,
                request.distance());
    }

    /**
     * Adds the defaults of no potion mode and distance 0, which PreviewDistance.resolve turns into
     * the mode's default distance.
     */
    private static void request(ServerPlayer player, MagePreviewNetwork.Request request, boolean projectilePreview,
            boolean blockTarget, boolean featurePreview, boolean skillPreview) {
        request(player, request, projectilePreview, blockTarget, featurePreview, skillPreview, false, 0D);
    }

    /**
     * Adds battle = false; only requestBattle passes true.
     */
    private static void request(ServerPlayer player, MagePreviewNetwork.Request request, boolean projectilePreview,
            boolean blockTarget, boolean featurePreview, boolean skillPreview, boolean potionPreview, double distance) {
        request(player, request, projectilePreview, blockTarget, featurePreview, skillPreview, potionPreview, distance,
                false);
    }

    /**
     * Builds a complete scene or answers with an error frame. The order matters: the session is
     * stored in SESSIONS before any actor is spawned so that joined accepts the spawns, and any
     * exception stops the half-built session so no actors or forced chunks are left behind.
     */
    private static void request(ServerPlayer player, MagePreviewNetwork.Request request, boolean projectilePreview,
            boolean blockTarget, boolean featurePreview, boolean skillPreview, boolean potionPreview, double distance,
            boolean battle) {
        if (player == null) {
            return;
        }
        // An empty draft stops the running preview of the same token.
        if (request.json().isEmpty()) {
            Session previous = SESSIONS.get(player.m_20148_());
            if (previous != null && previous.token.equals(request.token())) {
                stop(player.m_20148_());
            }
            return;
        }
        // now comes from the server counter m_129921_, the same counter RELEASED_SLOTS and slot()
        // use.
        var server = player.f_8924_;
        long now = server.m_129921_();
        // Requires permission level 2 and a live player; refusals still send a frame so the editor
        // shows the reason.
        if (!player.m_20310_(2) || !player.m_6084_()) {
            MagePreviewNetwork.frame(player,
                    new MagePreviewNetwork.Frame(request.token(), "Preview requires editor permissions.", List.of()));
            return;
        }
        // Throttle: requests less than 20 counts apart are refused. Example: last accepted at 100,
        // now 115, gap 15, refused; the -100 default lets a player's first request through.
        if (now - LAST.getOrDefault(player.m_20148_(), -100L) < 20L) {
            MagePreviewNetwork.frame(player,
                    new MagePreviewNetwork.Frame(request.token(), "Please wait a moment, then Replay.", List.of()));
            return;
        }
        // The timestamp is stored before validation, so a request that later fails also starts the
        // cooldown.
        LAST.put(player.m_20148_(), now);
        // Stopping the player's own old session first frees its entry and slot before the capacity
        // check and slot choice.
        stop(player.m_20148_());
        try {
            // At most 8 live sessions; the message reaches the player through the catch block
            // below.
            if (SESSIONS.size() >= 8) {
                throw new IllegalArgumentException("Preview capacity is busy. Try again shortly.");
            }
            var spec = TemplateCodec.GSON.fromJson(request.json(), EntitySpec.class);
            MageSpec.Spell spell = null;
            AbilitySpec.ProjectileRule projectile = null;
            CombatFeaturesSpec.Rule feature = null;
            AbilitySpec.PotionRule potion = null;
            // Battles skip all single-rule checks, so spell, projectile, feature and potion stay
            // null for them.
            if (!battle) {
                if (potionPreview) {
                    // Each mode demands exactly one rule so the scene shows one behavior; the
                    // thrown messages are shown to the player by the catch block.
                    if (spec.abilities().potions().size() != 1) {
                        throw new IllegalArgumentException("Choose one potion rule to preview.");
                    }
                    potion = spec.abilities().potions().get(0);
                    if (potion.roles().size() != 1) {
                        throw new IllegalArgumentException("Choose one potion role to preview.");
                    }
                } else if (skillPreview) {
                    if (!spec.skills().spin() && !spec.skills().dash() && !spec.skills().slam()
                            && !spec.skills().parry() && !spec.skills().pointAttack()
                            && !(spec.skills().beastmasterEnabled() && !spec.skills().summons().isEmpty())) {
                        throw new IllegalArgumentException("Enable a skill to preview.");
                    }
                } else if (featurePreview) {
                    if (spec.features().rules().size() != 1) {
                        throw new IllegalArgumentException("Choose one feature to preview.");
                    }
                    // The single feature rule is forced enabled so a disabled draft rule can still
                    // be previewed.
                    feature = spec.features().rules().get(0).withEnabled(true);
                } else if (projectilePreview) {
                    if (spec.abilities().projectiles().size() != 1) {
                        throw new IllegalArgumentException("Choose one projectile rule to preview.");
                    }
                    projectile = spec.abilities().projectiles().get(0);
                    // A malformed id yields null and an unregistered one is not in the registry;
                    // both are reported as a missing projectile type.
                    var projectileKey = ResourceLocation.m_135820_(projectile.entityId());
                    if (projectileKey == null || !ForgeRegistries.ENTITY_TYPES.containsKey(projectileKey)) {
                        throw new IllegalArgumentException("Missing projectile type.");
                    }
                } else {
                    // Spell previews need MageBridge to be available and the spell's info to be
                    // present and marked usable.
                    if (!MageBridge.available()) {
                        throw new IllegalArgumentException("Install Iron's Spells to preview spells.");
                    }
                    if (spec.mage().spells().size() != 1 || spec.mage().spells().get(0).rules().size() != 1) {
                        throw new IllegalArgumentException("Choose one usage rule to preview.");
                    }
                    spell = spec.mage().spells().get(0);
                    var info = MageBridge.info(spell.id());
                    if (info == null || !info.usable()) {
                        throw new IllegalArgumentException("Preview unavailable: NPC-unsafe or missing spell.");
                    }
                }
            }
            // The preview level exists only when its dimension is registered; without it no scene
            // can be built.
            var level = server.m_129880_(DIMENSION);
            if (level == null) {
                throw new IllegalArgumentException(
                        "Preview world is unavailable; restart after installing this version.");
            }
            level.f_8564_ = true;
            var session = new Session();
            session.viewer = player;
            session.token = request.token();
            session.level = level;
            session.spell = spell;
            session.rule = spell == null ? null : spell.rules().get(0);
            session.projectile = projectile;
            session.potion = potion;
            session.blockTarget = blockTarget;
            session.feature = feature;
            session.skills = skillPreview ? spec.skills() : null;
            session.featureSpec = spec;
            session.battle = battle;
            // The slot is picked before this session is stored, so slot() does not see it as
            // taken. Example: slot 3 gives center x 384.
            session.slot = slot(now);
            session.center = new BlockPos(session.slot * 128, 80, 0);
            session.started = level.m_46467_();
            // Stored before any spawn: joined cancels entities it cannot link to a session, and
            // insertActor relies on this entry being present.
            SESSIONS.put(player.m_20148_(), session);
            // The same chunk range is passed false in stop. Example: center x 128 gives (96 >> 4)
            // = 6 to (160 >> 4) = 10, so chunk columns 6 to 10 with z -2 to 2.
            for (int cx = (session.center.m_123341_() - 32) >> 4; cx <= (session.center.m_123341_() + 32) >> 4; cx++) {
                for (int cz = -2; cz <= 2; cz++) {
                    level.m_8602_(cx, cz, true);
                }
            }
            // Lays one block state one layer below the center across a 73 by 49 area as the arena
            // floor.
            for (int x = -36; x <= 36; x++) {
                for (int z = -24; z <= 24; z++) {
                    level.m_7731_(session.center.m_7918_(x, -1, z), Blocks.f_50440_.m_49966_(), 2);
                }
            }
            // Rebuilds the stage volume (x ±36, z ±8, y 0 to 6, the box blockChanged watches apart
            // from the floor layer) from MagePreviewStage.block, writing only positions that
            // differ, so leftovers from an earlier scene in this slot are overwritten.
            for (int x = -36; x <= 36; x++) {
                for (int z = -8; z <= 8; z++) {
                    for (int y = 0; y <= 6; y++) {
                        var position = session.center.m_7918_(x, y, z);
                        var desired = MagePreviewStage.block(new BlockPos(x, y, z));
                        if (!level.m_8055_(position).equals(desired)) {
                            level.m_7731_(position, desired, 2);
                        }
                    }
                }
            }
            // Extra stage blocks are placed at their offsets from center after the volume pass, so
            // they win over it.
            for (var block : MagePreviewStage.blocks().entrySet()) {
                level.m_7731_(session.center.m_121955_(block.getKey()), block.getValue(), 2);
            }
            // The caster stands 3 blocks west of center at y 80, facing yaw -90, toward the target
            // placed east of it.
            session.caster = TemplateAppearance.create(level, spec);
            session.caster.m_7678_(session.center.m_123341_() - 3, 80.0D, 0.5D, -90F, 0F);
            // Features, and point-attack skills whose caster uses native AI, keep their AI through
            // prepareBattleActor; other non-battle casters are held still so the tick handler
            // drives them.
            if (!battle) {
                if (featurePreview
                        || (skillPreview && spec.skills().pointAttack() && PointAttack.usesNativeAi(session.caster))) {
                    prepareBattleActor(session.caster);
                } else {
                    prepareActor(session.caster, false);
                }
                session.caster.getPersistentData().m_128379_("HYRMPreviewManualSimulation", true);
            } else {
                prepareBattleActor(session.caster);
            }
            // Native settings get a copy of the draft with the mage section replaced by
            // MageSpec.DEFAULT, keeping skin and sounds. tickSkill and tickFeature later re-mark
            // the caster with their own sections.
            NativeTemplateSettings.mark(session.caster,
                    new EntitySpec(spec.entityType(), spec.defaultEquipment(), spec.equipment(), spec.attributes(),
                    spec.scale(), spec.equipmentTier(), spec.aiOverride(), spec.projectileDamage(), spec.behavior(),
                    spec.enchantments(), spec.unbreakableEquipment(), spec.effects(), spec.projectileAmmo(),
                    MageSpec.DEFAULT).withSkin(spec.skin()).withSounds(spec.sounds()));
            // Battle casters are added to the level later by configureBattle, through
            // requestBattle.
            if (!battle) {
                insertActor(session, session.caster);
            }
            // The target is the caster itself for potion roles marked self and for the spell roles
            // SELF_HEAL, SELF_BUFF and SELF_ESCAPE; projectile-flagged previews never count as
            // self.
            var self = !battle && (potionPreview ? session.potion.role().self()
                    : !projectilePreview && switch (session.rule.role()) {
                        case SELF_HEAL, SELF_BUFF, SELF_ESCAPE -> true;
                        default -> false;
                    });
            // Friendly targets come from potion roles that are neither self nor enemy, and from
            // the ALLY_HEAL and ALLY_BUFF spell roles.
            var friendly = !battle && (potionPreview
                    ? !session.potion.role().self() && !session.potion.role().enemy()
                    : !projectilePreview && (session.rule.role() == MageSpec.Role.ALLY_HEAL
                    || session.rule.role() == MageSpec.Role.ALLY_BUFF));
            // Default gap between caster and target. Example for a spell with range 4: min(6, 4) =
            // 4; with a negative range: min(6, 32) = 6. A skill with triggerRange 5 and no slam or
            // spin: min(6, 3.5) = 3.5.
            var defaultDistance = battle ? 6.0
                    : skillPreview
                    ? session.skills.slam() || session.skills.spin() ? 1.5
                    : Math.min(6.0, session.skills.triggerRange() * .7)
                    : featurePreview ? featureDistance(feature)
                    : projectilePreview ? 6.0
                    : Math.min(6.0, session.rule.range() < 0 ? 32 : session.rule.range());
            // PreviewDistance.resolve chooses between the requested distance and the default; the
            // result is an offset east of the caster.
            var targetX = session.caster.m_20185_() + PreviewDistance.resolve(distance, defaultDistance);
            if (blockTarget) {
                session.target = null;
            } else if (self) {
                session.target = session.caster;
            } else if (friendly) {
                // The friendly target is a FakePlayer whose UUID is derived from the viewer's UUID
                // and whose name and profile properties are copied from the viewer, so it looks
                // like the viewer.
                var profile = new GameProfile(UUID.nameUUIDFromBytes(("HYRM mage preview:" + player.m_20148_())
                        .getBytes(StandardCharsets.UTF_8)), player.m_36316_().getName());
                profile.getProperties().putAll(player.m_36316_().getProperties());
                var ally = new FakePlayer(level, profile);
                ally.m_7678_(targetX, 80.0D, 0.5D, 90F, 0F);
                session.target = ally;
                insertActor(session, ally);
            } else {
                // Hostile or neutral targets are zombies; in a battle it is only a placeholder
                // that requestBattle replaces.
                Zombie zombie = EntityType.f_20501_.m_20615_(level);
                if (!battle) {
                    prepareActor(zombie, true);
                } else {
                    prepareBattleActor(zombie);
                }
                zombie.m_20331_(false);
                zombie.m_7678_(targetX, 80.0D, 0.5D, 90F, 0F);
                session.target = zombie;
                insertActor(session, zombie);
            }
            // Healing potions start the target at a third of max health so the heal is visible.
            if (potionPreview && session.potion.role().heal()) {
                session.target.m_21153_(session.target.m_21233_() / 3F);
            }
            // Heal spells start the target at half of the rule's healthPercent of max health,
            // floored at 0.01. Example: max 20 and healthPercent 50 give 20 * 50 / 200 = 5.
            if (!battle && !projectilePreview && (session.rule.role() == MageSpec.Role.SELF_HEAL
                    || session.rule.role() == MageSpec.Role.ALLY_HEAL)) {
                session.target.m_21153_(Math.max(.01F,
                        (float) (session.target.m_21233_() * session.rule.healthPercent() / 200D)));
            }
            // Side 1 is the caster's team and side 2 the opposing team; relation, helpers and
            // opposingTarget compare these values.
            var owner = session.owner = UUID.randomUUID();
            markOwner(session.caster, owner);
            session.caster.getPersistentData().m_128405_("HYRMPreviewSide", 1);
            if (self || friendly) {
                markOwner(session.target, owner);
                session.target.getPersistentData().m_128405_("HYRMPreviewSide", 1);
            } else if (session.target != null) {
                session.target.getPersistentData().m_128405_("HYRMPreviewSide", 2);
            }
            // Projectile casters are exempted from native supply requirements, presumably
            // ammunition, so shots are not withheld.
            if (session.projectile != null) {
                NativeSupplyBridge.setRequirement(session.caster, false);
                if (blockTarget) {
                    // Wall in front of the target point for block-target projectile previews.
                    for (int y = 0; y < 3; y++) {
                        // Three rows at heights 80 to 82 and z -1 to 1, one block west of
                        // floor(targetX). Example: targetX 5.5 puts the wall at x 4.
                        for (int zOffset = -1; zOffset <= 1; zOffset++) {
                            level.m_7731_(new BlockPos(Mth.m_14107_(targetX) - 1, 80 + y, zOffset),
                                    Blocks.f_50222_.m_49966_(), 2);
                        }
                    }
                }
            }
            // For SUMMON_CONTROL the target is turned into the caster's own summon: same owner,
            // side 1 and a summoned_by link to the caster.
            if (!battle && !projectilePreview && session.rule.role() == MageSpec.Role.SUMMON_CONTROL) {
                markOwner(session.target, owner);
                session.target.getPersistentData().m_128405_("HYRMPreviewSide", 1);
                session.target.getPersistentData()
                        .m_128362_("hyw_recruitment_manager:summoned_by", session.caster.m_20148_());
            }
            // SELF_ESCAPE adds a dummy threat 1 block east of center, 4 blocks from the caster,
            // which the tick handler walks closer until the trigger distance.
            if (!battle && !projectilePreview && session.rule.role() == MageSpec.Role.SELF_ESCAPE) {
                session.threat = EntityType.f_20501_.m_20615_(level);
                prepareActor(session.threat, true);
                session.threat.m_7678_(session.center.m_123341_() + 1, 80.0D, .5D, 90F, 0F);
                session.threat.getPersistentData().m_128405_("HYRMPreviewSide", 2);
                insertActor(session, session.threat);
            }
            // COUNTER makes the target start a fixed counter spell against the caster for 100
            // ticks so there is something to counter; stop cancels it.
            if (!battle && !projectilePreview && session.rule.role() == MageSpec.Role.COUNTER
                    && session.target instanceof Mob attacker) {
                session.threat = attacker;
                session.counterSpell = MageSpec.Spell.defaults("irons_spellbooks:firebolt");
                MageBridge.start(session.counterSpell, attacker, session.caster, 100);
            }
            // Features get an allied dummy beside the caster at z 2 and inflated health: caster
            // 200, target 500, so the demonstration outlasts several hits.
            if (featurePreview) {
                session.ally = EntityType.f_20501_.m_20615_(level);
                prepareActor(session.ally, true);
                session.ally.m_7678_(session.caster.m_20185_(), 80.0, 2.0, 0.0F, 0.0F);
                insertActor(session, session.ally);
                markOwner(session.ally, owner);
                session.ally.getPersistentData().m_128405_("HYRMPreviewSide", 1);
                session.caster.m_21051_(Attributes.f_22276_).m_22100_(200.0);
                session.caster.m_21153_(200.0F);
                session.ally.m_21153_(session.ally.m_21233_());
                session.target.m_21051_(Attributes.f_22276_).m_22100_(500.0);
                session.target.m_21153_(500.0F);
                // EXECUTE drops the target to half of healthPercent of its 500 max, at least 1.
                // Example: healthPercent 30 gives 500 * 30 / 200 = 75.
                if (feature.type() == CombatFeaturesSpec.Type.EXECUTE) {
                    session.target.m_21153_(Math.max(1F,
                            (float) (session.target.m_21233_() * feature.healthPercent() / 200D)));
                }
                // CHAIN adds a second enemy with 100 health next to the target so a chained hit
                // has another victim.
                if (feature.type() == CombatFeaturesSpec.Type.CHAIN) {
                    Zombie extra = EntityType.f_20501_.m_20615_(level);
                    prepareActor(extra, true);
                    extra.m_7678_(targetX, 80.0, 2.0, 90.0F, 0.0F);
                    extra.m_21051_(Attributes.f_22276_).m_22100_(100.0);
                    extra.m_21153_(100.0F);
                    extra.getPersistentData().m_128405_("HYRMPreviewSide", 2);
                    insertActor(session, extra);
                }
                // BOUNCE builds a 3 by 3 wall two blocks east of the caster for projectiles to
                // bounce from.
                if (feature.type() == CombatFeaturesSpec.Type.BOUNCE) {
                    for (int y = 0; y < 3; y++) {
                        for (int zOffset = -1; zOffset <= 1; zOffset++) {
                            level.m_7731_(BlockPos.m_274446_(session.caster.m_20182_()).m_7918_(2, y, zOffset),
                                    Blocks.f_50222_.m_49966_(), 2);
                        }
                    }
                }
                session.target.m_21051_(Attributes.f_22284_).m_22100_(8.0);
                // PACK adds count - 1 allied helpers, at most 15, laid out in rows of 4 spaced
                // 0.6. Example: count 6 gives i = 1 to 5, and i = 5 sits at x offset -1 + 0.6 and
                // z 2.6.
                if (feature.type() == CombatFeaturesSpec.Type.PACK) {
                    for (int i = 1; i < Math.min(16, feature.count()); i++) {
                        Zombie helper = EntityType.f_20501_.m_20615_(level);
                        prepareActor(helper, true);
                        helper.m_7678_(session.caster.m_20185_() - 1.0 + (i % 4) * .6, 80.0, 2.0 + (i / 4) * .6,
                                0.0F, 0.0F);
                        helper.getPersistentData().m_128405_("HYRMPreviewSide", 1);
                        insertActor(session, helper);
                        markOwner(helper, owner);
                    }
                }
            }
            // Skill targets get 500 health so repeated skill hits do not end the scene early.
            if (skillPreview) {
                session.target.m_21051_(Attributes.f_22276_).m_22100_(500.0);
                session.target.m_21153_(500.0F);
            }
            // Without a target the aim is a point at targetX and the caster's m_20188_ height,
            // centered on z 0.5.
            session.aim = session.target == null ? new Vec3(targetX, session.caster.m_20188_(), .5D)
                    : session.target.m_20182_();
            // SELF_ESCAPE aims horizontally away from the threat, at least 4 blocks out or 32 for
            // an unlimited range; the tick handler recomputes it when the cast triggers.
            if (!battle && !projectilePreview && session.rule.role() == MageSpec.Role.SELF_ESCAPE
                    && session.threat != null) {
                var away = session.caster.m_20182_().m_82546_(session.threat.m_20182_()).m_82542_(1.0, 0.0, 1.0)
                        .m_82541_();
                session.aim = session.caster.m_146892_()
                        .m_82549_(away.m_82490_(Math.max(4.0, session.rule.range() < 0 ? 32.0 : session.rule.range())));
            }
            // Only spell scenes count down a cast duration; battles and projectile-flagged kinds
            // leave it at 0.
            session.duration = battle || projectilePreview ? 0 : MageBridge.duration(spell, session.caster);
            faceActors(session);
            frame(session);
        } catch (RuntimeException | LinkageError error) {
            stop(player.m_20148_());
            var message = "Preview unavailable: " + Objects.toString(error.getMessage(), "invalid settings");
            MagePreviewNetwork.frame(player, new MagePreviewNetwork.Frame(request.token(),
                    message.substring(0, Math.min(250, message.length())), List.of()));
        }
    }

    /**
     * Builds a battle on top of a normal request: request runs in battle mode, then the
     * placeholder target is dropped and both teams are spawned from the scene options. Throttling
     * or a failure inside request leaves no matching battle session, and the method then returns
     * quietly.
     */
    public static void requestBattle(ServerPlayer player, MagePreviewNetwork.BattleRequest request) {
        try {
            var scene = TemplateCodec.GSON.fromJson(request.options(), PreviewSceneOptions.class);
            if (scene == null) {
                return;
            }
            request(player, new MagePreviewNetwork.Request(request.token(), request.json()), true, false, false, false,
                    false, scene.distance(), true);
            var session = SESSIONS.get(player.m_20148_());
            // Confirms that this call created the session, not an older one with another token or
            // mode.
            if (session == null || !session.token.equals(request.token()) || !session.battle) {
                return;
            }
            session.options = scene;
            session.customScene = true;
            // The placeholder zombie from request is passed to m_146870_, the same call stop
            // applies to every actor.
            session.target.m_146870_();
            var enemy = EntitySpec.defaults(scene.opponentMob());
            // A saved opponent template overrides opponentMob; a missing one throws and the whole
            // battle is stopped.
            if (!scene.opponentSaved().isBlank()) {
                enemy = TemplateStore.get(player.f_8924_).find(scene.opponentSaved())
                        .orElseThrow(() -> new IllegalArgumentException("Saved opponent is unavailable")).unit();
            }
            // Side 1 holds casterCount casters then the allies; index 0 reuses the caster from
            // request and the rest are fresh copies of the draft. The first casterCount actors
            // take casterHealth, the rest allyHealth.
            for (int n = 0; n < scene.casterCount() + scene.allies(); n++) {
                var actor = n == 0 ? session.caster : TemplateAppearance.create(session.level, session.featureSpec);
                configureBattle(session, actor, session.featureSpec, 1, n,
                        n < scene.casterCount() ? scene.casterHealth() : scene.allyHealth());
                session.army.add(actor);
            }
            for (int n = 0; n < scene.enemyCount(); n++) {
                var actor = TemplateAppearance.create(session.level, enemy);
                configureBattle(session, actor, enemy, 2, n, scene.enemyHealth());
                session.enemies.add(actor);
                // The first enemy becomes the session target so frame labels it Target.
                if (n == 0) {
                    session.target = actor;
                }
            }
            session.message = "Live battle \u00b7 all current draft settings \u00b7 isolated arena";
            frame(session);
        } catch (RuntimeException | LinkageError bad) {
            stop(player.m_20148_());
            var message = "Battle unavailable: " + Objects.toString(bad.getMessage(), "unsupported mob");
            MagePreviewNetwork.frame(player, new MagePreviewNetwork.Frame(request.token(),
                    message.substring(0, Math.min(250, message.length())), List.of()));
        }
    }

    /**
     * Like prepareActor but keeps goals and navigation and removes spawn_hold, so the actor's own
     * AI runs.
     */
    private static void prepareBattleActor(Mob actor) {
        actor.m_21557_(false);
        actor.m_21530_();
        actor.m_20095_();
        actor.getPersistentData().m_128379_("HYRMPreviewActor", true);
        actor.getPersistentData().m_128473_("hyw_recruitment_manager:spawn_hold");
    }

    /**
     * Tracks the actor before adding it so joined links the spawn to this session by its
     * provenance mark. A refused spawn throws, and request or requestBattle then stops the
     * session.
     */
    private static void insertActor(Session session, Entity actor) {
        if (actor instanceof Mob mob) {
            RecruitmentContextContracts.validate(mob);
        }
        trackActor(session, actor);
        if (!session.level.m_7967_(actor)) {
            throw new IllegalArgumentException("Scene actor " + ForgeRegistries.ENTITY_TYPES.getKey(actor.m_6095_())
                    + " was rejected by a spawn hook. Try another actor or check the mod's spawn settings.");
        }
    }

    /**
     * The provenance mark lets joined match an explicit spawn to a session through
     * PreviewSpawnProvenance.explicit.
     */
    private static void trackActor(Session session, Entity actor) {
        session.actors.add(actor.m_20148_());
        session.actorReferences.put(actor.m_20148_(), actor);
        PreviewSpawnProvenance.mark(actor, session.token);
    }

    /**
     * Places actors in rows of 4: side 1 at center x - 3, side 2 further east by the scene
     * distance, z = 0.5 + (index % 4) * 1.4, and each full row pushed 1.4 further from the other
     * team. Example: side 2, index 5 gives z 1.9 and an extra +1.4 on x.
     */
    private static void configureBattle(Session s, Mob actor, EntitySpec spec, int side, int index, double health) {
        prepareBattleActor(actor);
        actor.m_7678_(s.center.m_123341_() - 3 + (side == 2 ? s.options.distance() : 0.0), 80.0, .5 + (index % 4) * 1.4,
                side == 1 ? -90F : 90F, 0F);
        actor.m_146884_(actor.m_20182_().m_82520_((side == 1 ? -1 : 1) * (index / 4) * 1.4, 0.0, 0.0));
        NativeTemplateSettings.mark(actor, spec);
        // All enemies share one owner UUID derived from the token, the same derivation battleActor
        // and helpers use, so they count as one team.
        markOwner(actor,
                side == 1 ? s.owner : UUID.nameUUIDFromBytes((s.token + ":enemy").getBytes(StandardCharsets.UTF_8)));
        actor.getPersistentData().m_128362_("HYRMPreviewSession", s.token);
        actor.getPersistentData().m_128405_("HYRMPreviewSide", side);
        RecruitmentContextContracts.validate(actor);
        trackActor(s, actor);
        // Spawn finalization runs inside invoke so anything spawned during it, such as jockey
        // riders, is attributed to this session.
        invoke(s, actor, () -> JockeySpawns.finalizeSpawn(spec.behavior().allowJockeys(),
                () -> ForgeEventFactory.onFinalizeSpawn(actor, s.level, s.level.m_6436_(actor.m_20183_()),
                MobSpawnType.COMMAND, null, null)));
        TemplateAppearance.apply(actor, spec);
        // The battle preparation is repeated after finalization and appearance so the flags hold
        // after those steps.
        prepareBattleActor(actor);
        insertActor(s, actor);
        // Health is set as a percentage of max after insertion. Example: health 50 on a max of 40
        // gives 20.
        actor.m_21153_((float) (actor.m_21233_() * health / 100D));
    }

    /**
     * Updates every member of both teams and rewrites the status line; while paused nothing
     * changes and the last message stays.
     */
    private static void tickBattle(Session s) {
        if (s.paused) {
            return;
        }
        for (var actor : s.army) {
            battleActor(s, actor, s.enemies, false);
        }
        for (var actor : s.enemies) {
            battleActor(s, actor, s.army, true);
        }
        long friendly = s.army.stream().filter(Entity::m_6084_).count(),
                enemy = s.enemies.stream().filter(Entity::m_6084_).count();
        s.message = "Battle \u00b7 allies " + friendly + " / " + s.army.size() + " \u00b7 opponents " + enemy + " / "
                + s.enemies.size() + " \u00b7 " + (s.level.m_46467_() - s.started) / 20 + "s";
    }

    /**
     * Per-tick control of one battle actor: a live actor still held by the level is enlisted on
     * its first tick, then aimed at the nearest live member of the other team.
     */
    private static void battleActor(Session s, Mob actor, List<Mob> targets, boolean opponent) {
        if (!actor.m_6084_() || s.level.m_8791_(actor.m_20148_()) != actor) {
            return;
        }
        if (UnitService.readIdentity(actor).isEmpty()) {
            UnitService.enlist(actor, actor.getPersistentData().m_128451_("HYRMPreviewSide") == 1 ? s.owner
                    : UUID.nameUUIDFromBytes((s.token + ":enemy").getBytes(StandardCharsets.UTF_8)), "mercenary",
                    UnitCategory.GENERIC, UnitRank.NORMAL);
            NativeSupplyBridge.setRequirement(actor, false);
            CombatService.manage(actor);
        }
        Mob nearest = targets.stream().filter(Entity::m_6084_).min(Comparator.comparingDouble(actor::m_20280_))
                .orElse(null);
        // With opponent attacks OFF the actor is marked cease-fire; attack() cancels its hits
        // while it still approaches to 1.5 blocks when moves are ON.
        var peaceful = opponent && s.options.opponentAttacks() == PreviewSceneOptions.Policy.OFF;
        actor.getPersistentData().m_128379_("HYRMPreviewCeaseFire", peaceful);
        CombatService.previewTarget(actor, nearest, !peaceful);
        actor.getPersistentData().m_128379_("HYRMPreviewOpponentWalking",
                opponent && s.options.opponentMoves() == PreviewSceneOptions.Policy.ON);
        if (opponent && s.options.opponentMoves() == PreviewSceneOptions.Policy.ON) {
            actor.getPersistentData().m_128473_("hyw_recruitment_manager:spawn_hold");
            if (peaceful && nearest != null) {
                approach(actor, nearest, 1.5D);
            }
        }
        // With opponent moves OFF the opponent is pinned: navigation and movement inputs are
        // cleared, horizontal velocity zeroed (vertical kept), and spawn_hold set.
        if (opponent && s.options.opponentMoves() == PreviewSceneOptions.Policy.OFF) {
            actor.m_21573_().m_26573_();
            actor.m_21564_(0F);
            actor.m_21570_(0F);
            actor.m_20256_(actor.m_20184_().m_82542_(0.0, 1.0, 0.0));
            actor.getPersistentData().m_128379_("hyw_recruitment_manager:spawn_hold", true);
        }
    }

    /**
     * Pausing applies only to battle sessions with a matching token.
     */
    public static void pause(ServerPlayer player, MagePreviewNetwork.Pause request) {
        var s = player == null ? null : SESSIONS.get(player.m_20148_());
        if (s != null && s.token.equals(request.token()) && s.battle) {
            s.paused = request.paused();
        }
    }

    /**
     * Scans all sessions because the entity may be tracked by any of them.
     */
    public static boolean paused(Entity actor) {
        if (!preview(actor)) {
            return false;
        }
        for (var s : SESSIONS.values()) {
            if (s.paused && s.actors.contains(actor.m_20148_())) {
                return true;
            }
        }
        return false;
    }

    public static boolean opponentWalking(Mob actor) {
        return preview(actor) && actor.getPersistentData().m_128471_("HYRMPreviewOpponentWalking") && !paused(actor);
    }

    /**
     * Cancels any attack in the preview level whose source entity is marked cease-fire, which is
     * how opponent attacks OFF takes effect in battles.
     */
    @SubscribeEvent
    public static void attack(LivingAttackEvent event) {
        if (preview(event.getEntity()) && !event.getEntity().m_9236_().f_46443_
                && event.getSource().m_7639_() instanceof LivingEntity source
                && source.getPersistentData().m_128471_("HYRMPreviewCeaseFire")) {
            event.setCanceled(true);
        }
    }

    // Each session occupies its own arena strip; a freed slot cools down briefly before reuse.
    private static int slot(long now) {
        // Returns the lowest free index of 16 whose release is at least 2 counts old. Example: a
        // slot released at 100 is skipped at 101 and reusable from 102.
        for (int candidate = 0; candidate < 16; candidate++) {
            boolean occupied = false;
            for (var session : SESSIONS.values()) {
                if (session.slot == candidate) {
                    occupied = true;
                    break;
                }
            }
            if (!occupied && now - RELEASED_SLOTS.getOrDefault(candidate, -100L) >= 2) {
                return candidate;
            }
        }
        throw new IllegalArgumentException("Preview capacity is busy. Try again shortly.");
    }

    /**
     * Changes only the target and health of a running session; it needs the same permission level
     * and token, and invalid JSON sets a message instead of stopping the scene.
     */
    public static void options(ServerPlayer player, MagePreviewNetwork.SceneOptions request) {
        if (player == null || !player.m_20310_(2)) {
            return;
        }
        var session = SESSIONS.get(player.m_20148_());
        if (session == null || !session.token.equals(request.token())) {
            return;
        }
        try {
            var scene = TemplateCodec.GSON.fromJson(request.json(), PreviewSceneOptions.class);
            if (scene == null) {
                throw new IllegalArgumentException("Missing scene settings");
            }
            session.options = scene;
            session.customScene = true;
            // Health values are percentages of max health. A target on side 1 takes allyHealth,
            // any other side enemyHealth; a self-targeted caster keeps casterHealth.
            session.caster.m_21153_((float) (session.caster.m_21233_() * scene.casterHealth() / 100D));
            if (session.ally != null) {
                session.ally.m_21153_((float) (session.ally.m_21233_() * scene.allyHealth() / 100D));
            }
            if (session.target != null && session.target != session.caster) {
                session.target.m_21153_((float) (session.target.m_21233_()
                        * (session.target.getPersistentData().m_128451_("HYRMPreviewSide") == 1 ? scene.allyHealth()
                        : scene.enemyHealth()) / 100D));
            }
        } catch (RuntimeException invalid) {
            session.message = "Invalid scene settings.";
        }
    }

    /**
     * Only entities implementing RelationOwnerMarkedEntity receive the owner; others are left
     * unmarked.
     */
    private static void markOwner(LivingEntity entity, UUID owner) {
        if (entity instanceof RelationOwnerMarkedEntity marked) {
            marked.hyw$markRelationOwnerUUID(owner);
        }
    }

    /**
     * Shorthand that runs the action as the session's caster.
     */
    private static void invoke(Session s, Runnable action) {
        invoke(s, s.caster, action);
    }

    /**
     * Sets CAST for the duration of the action and restores the previous value afterwards, so
     * nested calls from another session do not lose the outer one.
     */
    private static void invoke(Session s, Mob actor, Runnable action) {
        var previous = CAST.get();
        CAST.set(s);
        try {
            MageCasting.invoke(actor, action);
        } finally {
            if (previous == null) {
                CAST.remove();
            } else {
                CAST.set(previous);
            }
        }
    }

    /**
     * Drives every session once per server tick at the END phase; each session takes exactly one
     * branch: battle, skill, feature, potion, projectile or spell.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Iterates over a copy because stop removes entries from SESSIONS inside the loop.
        for (var s : List.copyOf(SESSIONS.values())) {
            long elapsed = s.level.m_46467_() - s.started;
            // A session ends when the viewer dies or is flagged by m_9232_, or after 2400 ticks
            // for battles and 600 (30 seconds) otherwise.
            if (!s.viewer.m_6084_() || s.viewer.m_9232_() || elapsed > (s.battle ? 2400 : 600)) {
                stop(s.viewer.m_20148_());
                continue;
            }
            if (s.battle) {
                // While paused, started is advanced with each tick so elapsed, and with it the
                // timeout, stands still; the paused total is copied onto every actor.
                if (s.paused) {
                    s.started++;
                    s.pausedTicks++;
                    for (var uuid : s.actors) {
                        var held = s.level.m_8791_(uuid);
                        if (held != null) {
                            held.getPersistentData().m_128356_("HYRMPreviewPausedTicks", s.pausedTicks);
                        }
                    }
                }
                tickBattle(s);
                frame(s);
                continue;
            }
            // Helpers are handled before the mode branch so summons and splits fight in every
            // non-battle mode.
            helpers(s);
            // Custom opponent controls apply only to a separate mob target, not to the caster or a
            // FakePlayer ally.
            if (s.customScene && s.target instanceof Mob defender && defender != s.caster) {
                opponentControls(defender, s.caster, s.options.opponentAttacks(), s.options.opponentMoves());
            }
            if (s.skills != null) {
                tickSkill(s, elapsed);
                frame(s);
                continue;
            }
            if (s.feature != null) {
                tickFeature(s, elapsed);
                frame(s);
                continue;
            }
            if (s.potion != null) {
                // Potions wait 20 ticks and for both actors to be loaded, then schedule the salvo
                // 20 ticks later. Example: ready at elapsed 20 gives nextShot 40. The salvo runs
                // once and done ends the branch.
                if (elapsed >= 20 && !s.done && loadedActors(s)) {
                    if (s.nextShot == 0) {
                        s.nextShot = elapsed + 20;
                    }
                    if (elapsed < s.nextShot) {
                        frame(s);
                        continue;
                    }
                    UnitService.enlist(s.caster, s.owner, "mercenary", UnitCategory.GENERIC, UnitRank.NORMAL);
                    NativeSupplyBridge.setRequirement(s.caster, false);
                    prepareActor(s.caster, false);
                    faceActors(s);
                    boolean[] ok = {false};
                    invoke(s, () -> ok[0] = SafePotionAbilities.salvo(s.caster, s.target, s.potion));
                    s.begun = true;
                    s.done = true;
                    s.message = ok[0] ? "Potion released. Watch target health and effects."
                            : "Potion rejected this effect / usage role or blocked trajectory.";
                }
                frame(s);
                continue;
            }
            if (s.projectile != null) {
                // The projectile caster is enlisted lazily once both actors are loaded; if
                // enlistment throws, the session is stopped and the reason is sent.
                if (UnitService.readIdentity(s.caster).isEmpty()) {
                    if (!loadedActors(s)) {
                        continue;
                    }
                    try {
                        UnitService.enlist(s.caster, s.owner, "mercenary", UnitCategory.GENERIC, UnitRank.NORMAL);
                        NativeSupplyBridge.setRequirement(s.caster, false);
                        prepareActor(s.caster, false);
                    } catch (RuntimeException invalid) {
                        HyrmMod.LOGGER.debug("Preview initialization rejected", invalid);
                        stop(s.viewer.m_20148_());
                        var reason = "Preview unavailable: "
                                + Objects.toString(invalid.getMessage(), "mob initialization failed");
                        MagePreviewNetwork.frame(s.viewer, new MagePreviewNetwork.Frame(s.token,
                                reason.substring(0, Math.min(250, reason.length())), List.of()));
                        continue;
                    }
                }
                faceActors(s);
                // Shots start at elapsed 20. Simultaneous rules fire count shots in one call,
                // others fire one per interval; the loop stops at the first shot the preview call
                // refuses.
                if (!s.done && elapsed >= 20 && elapsed >= s.nextShot) {
                    s.begun = true;
                    var fired = new int[] {0};
                    var count = s.projectile.simultaneous() ? s.projectile.count() : 1;
                    invoke(s, () -> {
                        for (int i = 0; i < count && (s.blockTarget
                                ? IndependentProjectiles.previewBlock(s.caster, s.aim, s.projectile)
                                : IndependentProjectiles.preview(s.caster, s.target, s.projectile)); i++) {
                            fired[0]++;
                        }
                    });
                    if (fired[0] > 0) {
                        s.shots += fired[0];
                        s.nextShot = elapsed + s.projectile.intervalTicks();
                        // Example: count 3, not simultaneous, interval 10: shots at elapsed 20, 30
                        // and 40, and done after the third. A tick in which nothing fires ends the
                        // preview with an error message.
                        s.done = s.projectile.simultaneous() || s.shots >= s.projectile.count();
                        s.message = (s.done ? "Burst complete" : "Firing burst") + " — " + s.shots + " / "
                                + s.projectile.count() + " shots. Preview lasts up to 30 seconds.";
                    } else {
                        s.done = true;
                        s.message = "Preview unavailable: projectile factory or target rejected this setup.";
                    }
                }
                frame(s);
                continue;
            }
            // Spell path. Nothing advances unless both actors are alive and still the level's
            // objects; when either has died the code below cancels the cast and reports who fell.
            if (s.caster.m_6084_() && s.target.m_6084_()) {
                if (s.level.m_8791_(s.caster.m_20148_()) == s.caster
                        && s.level.m_8791_(s.target.m_20148_()) == s.target) {
                    if (UnitService.readIdentity(s.caster).isEmpty()) {
                        UnitService.enlist(s.caster, s.owner, "mercenary", UnitCategory.GENERIC, UnitRank.NORMAL);
                        NativeTemplateSettings.mark(s.caster, s.featureSpec);
                        prepareActor(s.caster, false);
                        NativeSupplyBridge.setRequirement(s.caster, false);
                    }
                    previewTargetMemory(s.caster, s.target == s.caster ? null : s.target);
                    // Walk the threat toward the caster until the rule's trigger distance is reached.
                    if (!s.begun && (s.rule.role() == MageSpec.Role.ENEMY_CLOSE
                            || s.rule.role() == MageSpec.Role.SELF_ESCAPE)) {
                        LivingEntity threat = s.threat == null ? s.target : s.threat;
                        var delta = s.caster.m_20182_().m_82546_(threat.m_20182_());
                        var desired = s.rule.role() == MageSpec.Role.ENEMY_CLOSE
                                ? Math.min(s.rule.range() < 0 ? 32 : s.rule.range(), s.rule.triggerDistance())
                                : s.rule.triggerDistance();
                        if (delta.m_82553_() > desired) {
                            threat.m_146884_(threat.m_20182_()
                                    .m_82549_(delta.m_82541_().m_82490_(Math.min(0.09D, delta.m_82553_() - desired))));
                        }
                    }
                    // Other roles trigger at once; the two proximity roles compare squared
                    // distance with a small tolerance so stopping exactly on the trigger distance
                    // counts.
                    boolean triggered = s.rule.role() != MageSpec.Role.ENEMY_CLOSE
                            && s.rule.role() != MageSpec.Role.SELF_ESCAPE
                            || s.caster.m_20280_(s.threat == null ? s.target : s.threat)
                            <= s.rule.triggerDistance() * s.rule.triggerDistance() + .00001D;
                    if (!s.begun && elapsed >= 20 && triggered) {
                        s.aim = s.target.m_20182_();
                        if (s.rule.role() == MageSpec.Role.SELF_ESCAPE && s.threat != null) {
                            var away = s.caster.m_20182_().m_82546_(s.threat.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                            // Falls back to due west when caster and threat share a column and no
                            // horizontal direction exists.
                            if (away.m_82556_() < .001D) {
                                away = new Vec3(-1.0, 0.0, 0.0);
                            }
                            s.aim = s.caster.m_146892_().m_82549_(away.m_82541_()
                                    .m_82490_(Math.max(4.0, s.rule.range() < 0 ? 32.0 : s.rule.range())));
                        }
                        // The captured cast data is cleared before starting so castComplete
                        // records this cast; a rejected start ends the preview.
                        s.completedCast = new CompoundTag();
                        s.begun = true;
                        boolean[] ok = {false};
                        invoke(s, () -> ok[0] = MageBridge.start(s.spell, s.caster, s.target, s.duration, s.aim,
                                position(s)));
                        s.done = !ok[0];
                        s.message = ok[0] ? "Casting " + s.spell.id()
                                : "Preview unavailable: spell rejected this mob or target.";
                    }
                    if (s.begun && !s.done) {
                        MageBridge.aim(s.caster, s.target, s.aim, position(s));
                        invoke(s, () -> MageBridge.tick(s.spell, s.caster));
                        // When the countdown reaches zero the cast is finished. Recasts are read
                        // only after the first successful cast, and never for SUMMON or
                        // SUMMON_CONTROL roles.
                        if (--s.duration <= 0) {
                            boolean[] ok = {false};
                            invoke(s, () -> ok[0] = MageBridge.finish(s.spell, s.caster, s.target, s.aim,
                                    position(s)));
                            if (s.castSequence == 0 && ok[0] && s.rule.role() != MageSpec.Role.SUMMON
                                    && s.rule.role() != MageSpec.Role.SUMMON_CONTROL) {
                                s.recasts = MageBridge.recastCount(s.spell, s.caster);
                            }
                            s.castSequence++;
                            s.done = true;
                            // A recast is scheduled 20 ticks after a successful finish when
                            // recasts remain.
                            s.recastPending = ok[0] && s.recasts > 0;
                            s.recastAt = elapsed + 20;
                            s.message = s.recastPending ? "Native recast ready in 1 second"
                                    : "Preview complete — Replay to cast again";
                        }
                    }
                    // Each recast restarts with a fresh duration and the same aim and uses up one
                    // recast; a refused start marks the preview done.
                    if (s.recastPending && elapsed >= s.recastAt && s.target.m_6084_()) {
                        s.completedCast = new CompoundTag();
                        s.duration = MageBridge.duration(s.spell, s.caster);
                        boolean[] started = {false};
                        invoke(s, () -> started[0] = MageBridge.start(s.spell, s.caster, s.target, s.duration, s.aim,
                                position(s)));
                        s.recastPending = false;
                        s.done = !started[0];
                        if (started[0]) {
                            s.recasts--;
                            s.message = "Casting native recast · remaining " + s.recasts;
                        }
                    }
                    faceActors(s);
                    frame(s);
                }
                continue;
            }
            // A cast still in progress is cancelled once; later ticks only refresh the message.
            if (!s.done) {
                if (s.begun) {
                    invoke(s, () -> MageBridge.cancel(s.spell, s.caster));
                }
                s.done = true;
                s.recastPending = false;
                s.recasts = 0;
                s.castSequence++;
            }
            s.message = s.caster.m_6084_() ? "Target defeated — Replay to cast again"
                    : "Caster defeated — Replay to cast again";
            frame(s);
        }
    }

    /**
     * True when the level still returns these same objects for the caster's and target's UUIDs; a
     * null target counts as loaded.
     */
    private static boolean loadedActors(Session s) {
        return s.level.m_8791_(s.caster.m_20148_()) == s.caster
                && (s.target == null || s.level.m_8791_(s.target.m_20148_()) == s.target);
    }

    /**
     * Stops navigation and clears two movement inputs; opponentControls uses it to hold an
     * opponent in place.
     */
    private static void ambient(Mob actor) {
        actor.m_21573_().m_26573_();
        actor.m_21564_(0F);
        actor.m_21570_(0F);
    }

    // Extra mobs spawned during the scene (summons, splits) pick a side and fight the other one.
    private static void helpers(Session s) {
        // Copies the references because enlisting and targeting can spawn entities that joined
        // adds to the map.
        for (var entity : List.copyOf(s.actorReferences.values())) {
            // Core actors, dummies, feature decoys and dead, removed or stale entries are skipped.
            if (!(entity instanceof Mob helper) || entity == s.caster || entity == s.target || entity == s.ally
                    || entity == s.threat || isDummy(helper) || !helper.m_6084_() || helper.m_213877_()
                    || s.level.m_8791_(helper.m_20148_()) != helper
                    || helper.getPersistentData().m_128471_("hyw_recruitment_manager:feature_decoy")) {
                continue;
            }
            int helperSide = helper.getPersistentData().m_128451_("HYRMPreviewSide");
            // Side resolution for an unassigned helper: the summoned_by parent, then the first
            // SpawnDescendants owner with a side, then side 1 for a magic summon of the caster.
            // The side found is stored, so this runs once per helper; helpers with no side stay
            // idle.
            if (helperSide == 0) {
                var helperData = helper.getPersistentData();
                Entity parent = helperData.m_128403_("hyw_recruitment_manager:summoned_by")
                        ? s.actorReferences.get(helperData.m_128342_("hyw_recruitment_manager:summoned_by")) : null;
                if (parent == null) {
                    parent = SpawnDescendants.owners(helper).stream()
                            .filter(candidate -> candidate.getPersistentData().m_128451_("HYRMPreviewSide") > 0)
                            .findFirst().orElse(null);
                }
                if (parent != null) {
                    helperSide = parent.getPersistentData().m_128451_("HYRMPreviewSide");
                } else if (MageBridge.isMagicSummonOf(helper, s.caster)) {
                    helperSide = 1;
                }
                if (helperSide == 0) {
                    continue;
                }
                helperData.m_128405_("HYRMPreviewSide", helperSide);
            }
            int side = helperSide;
            LivingEntity enemy = opposingTarget(helper, s.actorReferences.values());
            // Enlists on the first pass with the team owner, then releases the hold, drops supply
            // needs and targets the nearest opposing actor every tick.
            if (UnitService.readIdentity(helper).isEmpty()) {
                UnitService.enlist(helper, side == 1 ? s.owner
                        : UUID.nameUUIDFromBytes((s.token + ":enemy").getBytes(StandardCharsets.UTF_8)),
                        "mercenary", UnitCategory.GENERIC, UnitRank.NORMAL);
            }
            helper.getPersistentData().m_128473_("hyw_recruitment_manager:spawn_hold");
            NativeSupplyBridge.setRequirement(helper, false);
            CombatService.previewTarget(helper, enemy, true);
        }
    }

    /**
     * Nearest live entity of the same session whose side is nonzero and different from the
     * actor's; null when the actor has no session tag or side, or no opponent remains.
     */
    public static LivingEntity opposingTarget(Mob actor, Collection<? extends Entity> actors) {
        var data = actor.getPersistentData();
        if (!preview(actor) || !data.m_128403_("HYRMPreviewSession") || data.m_128451_("HYRMPreviewSide") == 0) {
            return null;
        }
        UUID token = data.m_128342_("HYRMPreviewSession");
        int self = data.m_128451_("HYRMPreviewSide");
        return actors.stream()
                .filter(candidate -> candidate instanceof LivingEntity && candidate != actor && candidate.m_6084_()
                && !candidate.m_213877_() && candidate.m_9236_() == actor.m_9236_()
                && candidate.getPersistentData().m_128403_("HYRMPreviewSession")
                && token.equals(candidate.getPersistentData().m_128342_("HYRMPreviewSession"))
                && candidate.getPersistentData().m_128451_("HYRMPreviewSide") > 0
                && candidate.getPersistentData().m_128451_("HYRMPreviewSide") != self)
                .map(candidate -> (LivingEntity) candidate)
                .min(Comparator.comparingDouble(actor::m_20280_)).orElse(null);
    }

    /**
     * Runs when a cast completes; only a non-canceled cast by the caster of the session currently
     * in CAST is recorded, so unrelated casts are ignored.
     */
    public static void castComplete(LivingEntity caster, boolean canceled) {
        var session = CAST.get();
        if (canceled || session == null || session.caster != caster) {
            return;
        }
        var result = new CompoundTag();
        PreviewNativeVisuals.castDataSnapshot(caster, result);
        PreviewNativeVisuals.castTargetSnapshot(caster, result);
        // An empty snapshot never replaces a captured one.
        if (!result.m_128456_() || session.completedCast.m_128456_()) {
            session.completedCast = result;
        }
    }

    /**
     * Skill demonstration, waiting 20 ticks and for the caster to be live and loaded. The first
     * pass enlists the caster, re-marks it with only the skill section from the draft, and chooses
     * held or native-AI preparation as request did.
     */
    private static void tickSkill(Session s, long elapsed) {
        if (s.level.m_8791_(s.caster.m_20148_()) != s.caster || elapsed < 20 || !s.caster.m_6084_()) {
            return;
        }
        if (!s.begun) {
            UnitService.enlist(s.caster, s.owner, "mercenary", UnitCategory.GENERIC, UnitRank.NORMAL);
            var source = s.featureSpec;
            NativeTemplateSettings.mark(s.caster, new EntitySpec(source.entityType(), source.defaultEquipment(),
                    source.equipment(), source.attributes(), source.scale(), source.equipmentTier(),
                    source.aiOverride(), source.projectileDamage(), source.behavior(), source.enchantments(),
                    source.unbreakableEquipment(), source.effects(), source.projectileAmmo(), MageSpec.DEFAULT,
                    AbilitySpec.DEFAULT, s.skills).withSkin(source.skin()).withSounds(source.sounds()));
            NativeSupplyBridge.setRequirement(s.caster, false);
            if (s.skills.pointAttack() && PointAttack.usesNativeAi(s.caster)) {
                prepareBattleActor(s.caster);
            } else {
                prepareActor(s.caster, false);
            }
            s.caster.getPersistentData().m_128473_("hyw_recruitment_manager:spawn_hold");
            s.begun = true;
            s.message = "Live skill preview — movement, damage and effects. Replay starts a new scene.";
        }
        // Combat memory is cleared and the target re-set every tick so the skill runtime always
        // aims at the scene target.
        invoke(s, () -> {
            CombatService.forget(s.caster);
            previewTargetMemory(s.caster, s.target);
            if (s.caster instanceof BaseCombatEntity unit) {
                unit.setHywTarget(s.target);
            }
            if (!SkillRuntime.active(s.caster) && s.target.m_6084_()) {
                // Reach is 1.5 for slam, otherwise the trigger range clamped to 1.4 for continuous
                // spin or 6, but at least 1.5. Example: triggerRange 4 without spin gives 4.
                double reach = s.skills.slam() ? 1.5D
                        : Math.max(1.5D, Math.min(s.skills.triggerRange(), s.skills.continuousSpin() ? 1.4D : 6D));
                if (s.caster.m_20270_(s.target) > reach) {
                    approach(s.caster, s.target, reach);
                }
                faceActors(s);
                // Once per second, at elapsed % 20 == 10: a 1-damage hit within 2 blocks feeds
                // ATTACK_COUNT triggers, and parry skills take a 0.1 hit from the target to give
                // the parry something to react to.
                if (elapsed % 20 == 10) {
                    if (s.caster.m_20270_(s.target) <= 2F && s.skills.trigger() == SkillSpec.Trigger.ATTACK_COUNT) {
                        NormalAttackPolicy.ability(() -> s.target.m_6469_(s.caster.m_269291_().m_269333_(s.caster),
                                1F));
                    }
                    if (s.skills.parry()) {
                        s.caster.m_6469_(s.target.m_269291_().m_269333_(s.target), .1F);
                    }
                }
            }
            SkillRuntime.tick(s.caster);
            // Point attacks walk to within 0.6 of the target and tick against the target's
            // position using the preview clock.
            if (s.skills.pointAttack()) {
                Vec3 point = s.target.m_20182_();
                if (!PointAttack.reached(s.caster, point)) {
                    approach(s.caster, s.target, .6D);
                }
                PointAttack.tick(s.caster, point, PreviewClock.now(s.caster));
            }
        });
    }

    /**
     * Feature demonstration, gated like tickSkill. The first pass enlists the caster with only
     * this feature, and DAMAGE_BOND also enlists the ally and restores both to full health.
     */
    private static void tickFeature(Session s, long elapsed) {
        if (s.level.m_8791_(s.caster.m_20148_()) != s.caster || elapsed < 20 || !s.caster.m_6084_()) {
            return;
        }
        if (!s.begun) {
            UnitService.enlist(s.caster, s.owner, "mercenary", UnitCategory.GENERIC, UnitRank.NORMAL);
            NativeTemplateSettings.mark(s.caster, s.featureSpec.withFeatures(new CombatFeaturesSpec(List.of(s.feature))));
            NativeSupplyBridge.setRequirement(s.caster, false);
            previewTargetMemory(s.caster, s.target);
            s.caster.getPersistentData().m_128473_("hyw_recruitment_manager:spawn_hold");
            s.begun = true;
            if (s.feature.type() == CombatFeaturesSpec.Type.DAMAGE_BOND) {
                UnitService.enlist(s.ally, s.owner, "mercenary", UnitCategory.GENERIC, UnitRank.NORMAL);
                s.caster.m_21153_(s.caster.m_21233_());
                s.ally.m_21153_(s.ally.m_21233_());
            }
            s.message = "Real feature simulation — " + s.feature.type().label
                    + ". Settings are unchanged; long delays may exceed this 30-second preview.";
        }
        faceActors(s);
        invoke(s, () -> {
            CombatService.previewTarget(s.caster, s.target, true);
            previewTargetMemory(s.caster, s.target);
            if (s.caster instanceof BaseCombatEntity nativeCaster) {
                nativeCaster.setHywTarget(s.target);
            }
            // The AI flag is forced off (false) only while the feature runtime and scenario run,
            // and the finally block restores the previous value.
            var noAi = s.caster.m_21525_();
            s.caster.m_21557_(false);
            try {
                boolean supportSetup = s.feature.type() == CombatFeaturesSpec.Type.CLEANSE
                        || s.feature.type() == CombatFeaturesSpec.Type.RESCUE_ALLY
                        || s.feature.type() == CombatFeaturesSpec.Type.ALLY_BARRIER
                        || s.feature.type() == CombatFeaturesSpec.Type.ALLY_SWAP;
                // Support features are not ticked before elapsed 50, so the ally injured at
                // elapsed 30 is wounded before they act.
                if (!supportSetup || elapsed >= 50) {
                    CombatFeaturesRuntime.tick(new LivingEvent.LivingTickEvent(s.caster));
                }
                featureScenario(s, elapsed);
            } finally {
                s.caster.m_21557_(noAi);
            }
        });
    }

    /**
     * Does nothing when the target is dead, when the actor's m_20159_ check is true, or when
     * already within reach; otherwise it releases the hold and steers toward the target at speed
     * 1.
     */
    private static void approach(Mob actor, LivingEntity target, double reach) {
        if (!target.m_6084_() || actor.m_20159_() || actor.m_20270_(target) <= reach) {
            return;
        }
        actor.getPersistentData().m_128473_("hyw_recruitment_manager:spawn_hold");
        actor.m_21566_().m_6849_(target.m_20185_(), target.m_20186_(), target.m_20189_(), 1.0D);
    }

    /**
     * Applies scene options to a single opponent: moves ON walks it toward the caster, OFF holds
     * it, and any other policy leaves movement alone. Attacks ON adds one preview melee goal,
     * never a second, and targets the caster while it lives; otherwise its target is cleared.
     */
    public static void opponentControls(Mob actor, LivingEntity caster, PreviewSceneOptions.Policy attacks,
            PreviewSceneOptions.Policy moves) {
        actor.getPersistentData().m_128379_("HYRMPreviewOpponentWalking", moves == PreviewSceneOptions.Policy.ON);
        if (moves == PreviewSceneOptions.Policy.ON) {
            actor.getPersistentData().m_128473_("hyw_recruitment_manager:spawn_hold");
            approach(actor, caster, 1.5D);
        } else if (moves == PreviewSceneOptions.Policy.OFF) {
            actor.getPersistentData().m_128379_("hyw_recruitment_manager:spawn_hold", true);
            ambient(actor);
        }
        if (attacks == PreviewSceneOptions.Policy.ON && caster.m_6084_()) {
            if (actor instanceof PathfinderMob walking && actor.f_21345_.m_148105_().stream()
                    .noneMatch(goal -> goal.m_26015_() instanceof PreviewOpponentAttackGoal)) {
                actor.f_21345_.m_25352_(1, new PreviewOpponentAttackGoal(walking));
            }
            previewTargetMemory(actor, caster);
        } else {
            previewTargetMemory(actor, null);
        }
    }

    private static final class PreviewOpponentAttackGoal extends MeleeAttackGoal {
        private PreviewOpponentAttackGoal(PathfinderMob actor) {
            super(actor, 1.0, true);
        }
    }

    /**
     * Melee-style features stand the target 1.5 away, others 6, capped at 70% of the rule's range.
     * Example: range 10 gives 1.5 or 6; range 5 gives 1.5 or 3.5.
     */
    private static double featureDistance(CombatFeaturesSpec.Rule rule) {
        boolean close = switch (rule.type()) {
            case COMBO, MARKS, CHAIN, COUNTER, ENERGY, EXECUTE, LIFESTEAL, BLEED, MOVEMENT_PENALTY, ARMOR_BREAK,
                    ABSORB_DAMAGE, DELAYED_ECHO, CHARGED_NEXT_ATTACK, ADAPTIVE_DEFENSE, DIRECTIONAL_GUARD,
                    LAST_STAND -> true;
            default -> false;
        };
        return Math.min(close ? 1.5D : 6D, rule.range() * .7D);
    }

    /**
     * Scripted feature timeline: the caster or target closes in every tick, a one-off setup runs
     * at elapsed 30, and the periodic actions run at elapsed 40, 70, 100 and so on (elapsed % 30
     * == 10).
     */
    private static void featureScenario(Session s, long elapsed) {
        var type = s.feature.type();
        boolean hit = switch (type) {
            case COMBO, MARKS, CHAIN, ENERGY, EXECUTE, LIFESTEAL, BLEED, MOVEMENT_PENALTY, ARMOR_BREAK, ABSORB_DAMAGE,
                    DELAYED_ECHO, CHARGED_NEXT_ATTACK -> true;
            default -> false;
        };
        if (hit || type == CombatFeaturesSpec.Type.COUNTER) {
            approach(s.caster, s.target, 1.5D);
        }
        // TRAPS and SLOW_TRAIL bring the target to the caster unless a custom scene turns opponent
        // movement off; the cast to Mob assumes a mob target.
        if ((!s.customScene || s.options.opponentMoves() != PreviewSceneOptions.Policy.OFF)
                && (type == CombatFeaturesSpec.Type.TRAPS || type == CombatFeaturesSpec.Type.SLOW_TRAIL)) {
            approach((Mob) s.target, s.caster, .8D);
        }
        // The setup is skipped when a custom scene turns opponent attacks off.
        if (elapsed == 30 && (!s.customScene || s.options.opponentAttacks() != PreviewSceneOptions.Policy.OFF)) {
            switch (type) {
                case COUNTER -> {
                    s.caster.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
                    s.message = "Caster approaches the enemy, raises a shield and counters an actual blocked strike.";
                }
                case LIFESTEAL, FURY, WAR_CRY, PHASES -> {
                    // Damage brings the caster down to half of healthPercent of max, at least 1.
                    // Example: max 200, current 200 and healthPercent 50 give 150 damage, leaving
                    // 50.
                    harm(s.target, s.caster, Math.max(1,
                            s.caster.m_21223_() - s.caster.m_21233_() * s.feature.healthPercent() / 200D));
                    s.message = "Caster takes damage; watch health and the triggered ability.";
                }
                case RESCUE_ALLY, ALLY_BARRIER, ALLY_SWAP -> {
                    harm(s.target, s.ally, Math.max(1,
                            s.ally.m_21223_() - s.ally.m_21233_() * s.feature.healthPercent() / 200D));
                    s.message = "Ally takes damage; watch the rescue, barrier or position swap.";
                }
                case CLEANSE -> {
                    harm(s.target, s.ally, Math.max(1,
                            s.ally.m_21223_() - s.ally.m_21233_() * s.feature.healthPercent() / 200D));
                    // Uses the first entry of the comma-separated cleanseEffects tuning, or the
                    // rule's effectId when that is blank.
                    var id = s.feature.tuning().value("cleanseEffects").isBlank() ? s.feature.effectId()
                            : s.feature.tuning().value("cleanseEffects").split(",")[0].trim();
                    var key = ResourceLocation.m_135820_(id);
                    MobEffect effect = key == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(key);
                    // Only a registered harmful effect is applied, for 600 ticks at level 0, so
                    // Cleanse has something to remove.
                    if (effect != null && effect.m_19483_() == MobEffectCategory.HARMFUL) {
                        s.ally.m_147207_(new MobEffectInstance(effect, 600, 0), s.target);
                        s.message = "The wounded ally receives " + effect.m_19482_().getString()
                                + "; watch Cleanse remove it.";
                    } else {
                        s.message = "Select a registered harmful effect in Cleanse settings to demonstrate removal.";
                    }
                }
                default -> s.message = s.feature.type().description;
            }
        }
        // With opponent attacks off, defensive features get no incoming hits, so the method ends
        // before any periodic damage.
        if (s.customScene && s.options.opponentAttacks() == PreviewSceneOptions.Policy.OFF
                && (type == CombatFeaturesSpec.Type.COUNTER || type == CombatFeaturesSpec.Type.PROJECTILE_BLOCK
                || type == CombatFeaturesSpec.Type.REFLECT || type == CombatFeaturesSpec.Type.ADAPTIVE_DEFENSE
                || type == CombatFeaturesSpec.Type.DIRECTIONAL_GUARD || type == CombatFeaturesSpec.Type.ABSORB_DAMAGE
                || type == CombatFeaturesSpec.Type.DAMAGE_BOND || type == CombatFeaturesSpec.Type.LAST_STAND)) {
            return;
        }
        if (type == CombatFeaturesSpec.Type.COUNTER && elapsed >= 30 && s.caster.m_20270_(s.target) <= 2F
                && !s.caster.m_6117_()) {
            s.caster.m_6672_(InteractionHand.OFF_HAND);
        }
        if (elapsed < 40 || elapsed % 30 != 10) {
            return;
        }
        // Death features kill the caster once with 10000 damage; done keeps later periods from
        // repeating it.
        if (type == CombatFeaturesSpec.Type.DEATH_SPLIT || type == CombatFeaturesSpec.Type.DEATH_ABILITY) {
            if (!s.done) {
                s.done = true;
                s.message = type == CombatFeaturesSpec.Type.DEATH_SPLIT && s.feature.deathSpawns().isEmpty()
                        ? "Caster dies. Choose death spawn entries to see Death splitting produce units."
                        : "Caster dies; watch the configured death result and inherited summons.";
                harm(s.target, s.caster, 10000);
            }
            return;
        }
        // A fresh enemy replaces a dead target at the same spot, so every period produces a real
        // kill.
        if (type == CombatFeaturesSpec.Type.SOULS || type == CombatFeaturesSpec.Type.KILL_STREAK) {
            if (!s.target.m_6084_()) {
                s.target = newSceneEnemy(s, s.target.m_20182_());
            }
            harm(s.caster, s.target, 10000);
            s.message = "Actual enemy kills build the configured resource / kill streak.";
            return;
        }
        if (type == CombatFeaturesSpec.Type.REFLECT || type == CombatFeaturesSpec.Type.PROJECTILE_BLOCK
                || type == CombatFeaturesSpec.Type.BOUNCE || type == CombatFeaturesSpec.Type.RETURN) {
            previewFeatureArrow(s);
            return;
        }
        if (type == CombatFeaturesSpec.Type.LAST_STAND && !s.done) {
            s.done = true;
            harm(s.target, s.caster, 10000);
            s.message = "A lethal enemy hit tests Last stand and its retained health.";
            return;
        }
        if (type == CombatFeaturesSpec.Type.DAMAGE_BOND) {
            // Bond damage is at most 6 and leaves the ally at least 1 health.
            harm(s.target, s.ally, Math.min(6F, Math.max(0F, s.ally.m_21223_() - 1F)));
            s.message = "Enemy hits the ally; compare both health values for shared damage.";
            return;
        }
        if (type == CombatFeaturesSpec.Type.ADAPTIVE_DEFENSE || type == CombatFeaturesSpec.Type.DIRECTIONAL_GUARD
                || type == CombatFeaturesSpec.Type.ABSORB_DAMAGE) {
            harm(s.target, s.caster, Math.min(6F, Math.max(0F, s.caster.m_21223_() - 1F)));
            s.message = "Real incoming damage tests defense / damage storage.";
        }
        // COUNTER strikes back at the caster when it is within 2 blocks and its m_21252_ value has
        // reached 5.
        if (type == CombatFeaturesSpec.Type.COUNTER && s.caster.m_20270_(s.target) <= 2F
                && s.caster.m_21252_() >= 5) {
            harm(s.target, s.caster, 4);
            return;
        }
        if (hit && s.caster.m_20270_(s.target) <= 2F) {
            // With an attackFilter of PROJECTILE the hit is delivered as an arrow instead of melee
            // damage.
            if (s.feature.tuning().value("attackFilter").equals("PROJECTILE")) {
                previewFeatureArrow(s);
            } else {
                harm(s.caster, s.target, 4);
            }
        }
        // The target gets a small upward and +z velocity, and m_6858_ is set to true, after the
        // period's hits.
        if (type == CombatFeaturesSpec.Type.MOVEMENT_PENALTY) {
            s.target.m_6858_(true);
            s.target.m_20256_(new Vec3(0.0, .2D, .25D));
        }
    }

    /**
     * Swings the attacker's main hand and applies the damage as an attack by it, run through
     * NormalAttackPolicy.ability; zero or negative damage and dead victims are skipped.
     */
    private static boolean harm(LivingEntity attacker, LivingEntity victim, double damage) {
        if (damage <= 0 || !victim.m_6084_()) {
            return false;
        }
        attacker.m_6674_(InteractionHand.MAIN_HAND);
        return NormalAttackPolicy.ability(() -> victim.m_6469_(attacker.m_269291_().m_269333_(attacker),
                (float) damage));
    }

    /**
     * A dummy zombie on side 2, placed where the previous target stood.
     */
    private static LivingEntity newSceneEnemy(Session s, Vec3 at) {
        Zombie target = EntityType.f_20501_.m_20615_(s.level);
        prepareActor(target, true);
        target.m_20219_(at);
        target.getPersistentData().m_128405_("HYRMPreviewSide", 2);
        insertActor(s, target);
        return target;
    }

    /**
     * REFLECT and PROJECTILE_BLOCK need an incoming shot, so the arrow goes from target to caster;
     * BOUNCE and RETURN shoot from caster to target. It flies eye to eye at speed 0.6 with no
     * spread and cannot be picked up.
     */
    private static void previewFeatureArrow(Session s) {
        boolean incoming = s.feature.type() == CombatFeaturesSpec.Type.REFLECT
                || s.feature.type() == CombatFeaturesSpec.Type.PROJECTILE_BLOCK;
        LivingEntity owner = incoming ? s.target : s.caster;
        var arrow = new Arrow(s.level, owner);
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        arrow.m_36781_(1.0);
        var origin = owner.m_146892_();
        var end = incoming ? s.caster.m_146892_() : s.target.m_146892_();
        arrow.m_146884_(origin);
        var vector = end.m_82546_(origin).m_82541_();
        arrow.m_6686_(vector.f_82479_, vector.f_82480_, vector.f_82481_, .6F, 0F);
        arrow.m_20242_(true);
        s.level.m_7967_(arrow);
    }

    /**
     * Yaw is atan2(dz, dx) in degrees minus 90. Example: aiming toward +x gives atan2(0, 1) = 0,
     * so yaw -90, the caster's starting facing. Pitch is the negative elevation angle of the aim
     * vector.
     */
    private static void faceActors(Session s) {
        if (s.target == null) {
            var toward = s.aim.m_82546_(s.caster.m_146892_());
            float yaw = (float) (Math.toDegrees(Math.atan2(toward.f_82481_, toward.f_82479_)) - 90);
            s.caster.m_146922_(yaw);
            s.caster.m_5616_(yaw);
            s.caster.m_5618_(yaw);
            s.caster.m_146926_((float) -Math.toDegrees(Math.atan2(toward.f_82480_,
                    Math.hypot(toward.f_82479_, toward.f_82481_))));
        } else {
            MageBridge.aim(s.caster, s.target, s.aim, position(s));
        }
        // Mob targets and threats turn through MageBridge.aim; other living targets such as the
        // FakePlayer ally get only the yaw calculation.
        if (s.target != null && s.target != s.caster) {
            if (s.target instanceof Mob targetMob) {
                MageBridge.aim(targetMob, s.caster, s.caster.m_20182_(), false);
            } else {
                double dx = s.caster.m_20185_() - s.target.m_20185_(), dz = s.caster.m_20189_() - s.target.m_20189_();
                float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
                s.target.m_146922_(yaw);
                s.target.m_5616_(yaw);
                s.target.m_5618_(yaw);
            }
        }
        if (s.threat != null && s.threat != s.target) {
            MageBridge.aim(s.threat, s.caster, s.caster.m_20182_(), false);
        }
    }

    /**
     * Records sounds played in the preview level near any session's center, skipping music and
     * records, up to 64 per session between frames; frame sends and clears them.
     */
    @SubscribeEvent
    public static void sound(PlayLevelSoundEvent event) {
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(DIMENSION)
                && event.getSound() != null && level.m_7654_().m_18695_() && event.getSource() != SoundSource.MUSIC
                && event.getSource() != SoundSource.RECORDS) {
            Vec3 position = null;
            if (event instanceof PlayLevelSoundEvent.AtPosition at) {
                position = at.getPosition();
            } else if (event instanceof PlayLevelSoundEvent.AtEntity atEntity) {
                position = atEntity.getEntity().m_20182_();
            }
            if (position == null) {
                return;
            }
            for (var session : SESSIONS.values()) {
                if (session.level == level && session.center.m_203193_(position) < 4096
                        && session.sounds.size() < 64) {
                    var id = ForgeRegistries.SOUND_EVENTS.getKey(event.getSound().m_203334_());
                    if (id != null) {
                        session.sounds.add(new MagePreviewNetwork.Sound(id.toString(), event.getSource(),
                                event.getNewVolume(), event.getNewPitch()));
                    }
                }
            }
        }
    }

    /**
     * True for rules cast at a position, and always for SELF_ESCAPE, whose aim is a point away
     * from the threat; false when there is no spell rule.
     */
    private static boolean position(Session s) {
        return s.rule != null && (s.rule.atPosition() || s.rule.role() == MageSpec.Role.SELF_ESCAPE);
    }

    /**
     * Sends one frame to the viewer: captured events first (body id -2), then terrain changes (id
     * -1), then snapshots of tracked entities, capped at 128 bodies. Particles and sounds are then
     * cleared; events are cleared earlier.
     */
    private static void frame(Session s) {
        ForcedBowPoseState.publish(s.caster, s.target);
        var bodies = new ArrayList<MagePreviewNetwork.Body>();
        // Entities named by an event are collected first so they are snapshotted even after they
        // have left the level's entity list.
        var eventActors = new HashSet<Integer>();
        for (var event : s.events) {
            if (event.m_128441_("actor")) {
                eventActors.add(event.m_128451_("actor"));
            }
        }
        for (var event : s.events) {
            bodies.add(new MagePreviewNetwork.Body(-2, "hyw_recruitment_manager:preview_event", event, new byte[0]));
        }
        s.events.clear();
        if (!s.changedTerrain.isEmpty()) {
            var changes = new ListTag();
            Iterator<BlockPos> iterator = s.changedTerrain.iterator();
            // At most 512 changes per frame; unread positions stay queued. A position whose state
            // matches the last sent one, or the stage default, is dropped without sending.
            while (iterator.hasNext() && changes.size() < 512) {
                var local = iterator.next();
                iterator.remove();
                var state = s.level.m_8055_(s.center.m_121955_(local));
                var previous = s.terrain.getOrDefault(local, MagePreviewStage.block(local));
                if (state.equals(previous)) {
                    continue;
                }
                var change = new CompoundTag();
                change.m_128405_("x", local.m_123341_());
                change.m_128405_("y", local.m_123342_());
                change.m_128405_("z", local.m_123343_());
                change.m_128405_("state", Block.m_49956_(state));
                changes.add(change);
                s.terrain.put(local, state);
            }
            if (!changes.isEmpty()) {
                var data = new CompoundTag();
                data.m_128365_("changes", changes);
                bodies.add(new MagePreviewNetwork.Body(-1, "hyw_recruitment_manager:preview_terrain", data,
                        new byte[0]));
            }
        }
        var snapshots = new LinkedHashMap<UUID, Entity>();
        for (var actor : s.level.m_142646_().m_142273_()) {
            snapshots.put(actor.m_20148_(), actor);
        }
        for (var actor : s.actorReferences.values()) {
            if (eventActors.contains(actor.m_19879_())) {
                snapshots.putIfAbsent(actor.m_20148_(), actor);
            }
        }
        for (var entity : snapshots.values()) {
            // Untracked entities are skipped, as is every entity once 128 bodies have been added.
            if (!s.actors.contains(entity.m_20148_()) || bodies.size() >= 128) {
                continue;
            }
            var nbt = new CompoundTag();
            entity.m_20240_(nbt);
            nbt.m_128405_("PreviewTicks", entity.f_19797_);
            nbt.m_128379_("PreviewPaused", s.paused);
            nbt.m_128405_("PreviewVehicle", entity.m_20202_() == null ? -1 : entity.m_20202_().m_19879_());
            if (entity instanceof Projectile projectile && projectile.m_19749_() != null) {
                nbt.m_128405_("PreviewOwner", projectile.m_19749_().m_19879_());
            }
            nbt.m_128379_("PreviewOnGround", entity.m_20096_());
            nbt.m_128405_("PreviewOriginX", s.center.m_123341_());
            nbt.m_128405_("PreviewOriginY", s.center.m_123342_());
            nbt.m_128405_("PreviewOriginZ", s.center.m_123343_());
            PreviewNativeVisuals.castTargetSnapshot(entity, nbt);
            PreviewNativeVisuals.castDataSnapshot(entity, nbt);
            // Once the cast is done the captured completion data overwrites the caster's live cast
            // keys, so the finished cast is still shown.
            if (entity == s.caster && s.done) {
                for (String key : s.completedCast.m_128431_()) {
                    nbt.m_128365_(key, s.completedCast.m_128423_(key).m_6426_());
                }
            }
            PreviewNativeVisuals.snapshot(entity, nbt);
            PreviewAnimationState.ownerSnapshot(entity, nbt);
            PreviewAnimationState.snapshot(entity, nbt);
            PreviewAnimationState.spawnSnapshot(entity, nbt);
            if (entity instanceof LivingEntity living) {
                nbt.m_128359_("PreviewRole", entity == s.caster ? "Caster"
                        : entity == s.target ? "Target" : entity == s.ally ? "Ally" : "Helper");
                nbt.m_128350_("PreviewMaxHealth", living.m_21233_());
                nbt.m_128350_("PreviewHeadYaw", living.m_6080_());
                nbt.m_128350_("PreviewBodyYaw", living.f_20883_);
                nbt.m_128405_("PreviewHurtTime", living.f_20916_);
                nbt.m_128350_("PreviewAttack", living.f_20921_);
                nbt.m_128350_("PreviewAttackOld", living.f_20920_);
                nbt.m_128379_("PreviewSwinging", living.f_20911_);
                nbt.m_128405_("PreviewSwingTime", living.f_20913_);
                nbt.m_128405_("PreviewSwingHand", living.f_20912_ == InteractionHand.OFF_HAND ? 1 : 0);
                if (living instanceof Mob mob) {
                    nbt.m_128405_("PreviewTarget", mob.m_5448_() == null ? -1 : mob.m_5448_().m_19879_());
                }
                var attributes = new ListTag();
                for (AttributeInstance attribute : living.m_21204_().m_22170_()) {
                    CompoundTag item = attribute.m_22136_();
                    var modifiers = new ListTag();
                    for (AttributeModifier modifier : attribute.m_22122_()) {
                        modifiers.add(modifier.m_22219_());
                    }
                    item.m_128365_("Modifiers", modifiers);
                    attributes.add(item);
                }
                nbt.m_128365_("PreviewAttributes", attributes);
            }
            if (entity == s.caster && s.spell != null) {
                nbt.m_128359_("PreviewSpell", s.spell.id());
                nbt.m_128405_("PreviewSpellLevel", s.spell.level());
                nbt.m_128405_("PreviewCastPhase", s.done ? 2 : s.begun ? 1 : 0);
                nbt.m_128405_("PreviewCastSequence", s.castSequence);
                nbt.m_128379_("PreviewEnvironmentDay", s.level.m_46461_());
                nbt.m_128356_("PreviewFixedTime", s.level.m_6042_().f_63854_().orElse(-1L));
            }
            if (s.feature != null || s.skills != null || s.battle) {
                var data = entity.getPersistentData();
                if (data.m_128441_("HYRMPreviewSkillAt")) {
                    nbt.m_128359_("PreviewSkill", data.m_128461_("HYRMPreviewSkill"));
                    nbt.m_128356_("PreviewSkillAt", data.m_128454_("HYRMPreviewSkillAt"));
                    nbt.m_128405_("PreviewSkillTicks", data.m_128451_("HYRMPreviewSkillTicks"));
                    nbt.m_128405_("PreviewSkillPrep", data.m_128451_("HYRMPreviewSkillPrep"));
                    nbt.m_128405_("PreviewSkillStyle", data.m_128451_("HYRMPreviewSkillStyle"));
                    nbt.m_128350_("PreviewSkillYaw", data.m_128457_("HYRMPreviewSkillYaw"));
                    nbt.m_128356_("PreviewSkillAge", PreviewClock.now(entity) - data.m_128454_("HYRMPreviewSkillAt"));
                    nbt.m_128379_("PreviewSkillTwo", data.m_128471_("HYRMPreviewSkillTwo"));
                    nbt.m_128379_("PreviewSkillDual", data.m_128471_("HYRMPreviewSkillDual"));
                }
            }
            if (s.battle && entity instanceof Mob) {
                var data = entity.getPersistentData();
                if (data.m_128441_("HYRMPreviewSpell")) {
                    nbt.m_128359_("PreviewSpell", data.m_128461_("HYRMPreviewSpell"));
                    nbt.m_128405_("PreviewSpellLevel", data.m_128451_("HYRMPreviewSpellLevel"));
                    nbt.m_128405_("PreviewCastPhase", data.m_128451_("HYRMPreviewCastPhase"));
                    nbt.m_128356_("PreviewCastSequence", data.m_128454_("HYRMPreviewCastSequence"));
                }
            }
            if (entity == s.caster && s.projectile != null) {
                nbt.m_128405_("PreviewShots", s.shots);
                nbt.m_128379_("PreviewBowPose", s.projectile.impact().bowPose());
                nbt.m_128379_("PreviewBowForward", s.projectile.impact().bowGrip() == BowGrip.FORWARD);
                nbt.m_128379_("PreviewTridentPose", s.projectile.impact().tridentPose());
                nbt.m_128359_("PreviewTridentStyle", s.projectile.impact().tridentStyle().name());
            }
            // Entity data is encoded as a data packet into raw bytes for the body; the buffer is
            // released even when encoding throws.
            var items = snapshotData(entity.m_20088_());
            byte[] metadata = new byte[0];
            if (items != null) {
                var buffer = new FriendlyByteBuf(Unpooled.buffer());
                try {
                    new ClientboundSetEntityDataPacket(entity.m_19879_(), items).m_5779_(buffer);
                    metadata = new byte[buffer.readableBytes()];
                    buffer.readBytes(metadata);
                } finally {
                    buffer.release();
                }
            }
            bodies.add(new MagePreviewNetwork.Body(entity.m_19879_(),
                    ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString(), nbt, metadata));
        }
        // Frame time is level time minus paused ticks, so time on the client does not advance
        // during a pause.
        MagePreviewNetwork.frame(s.viewer, new MagePreviewNetwork.Frame(s.token, s.message, List.copyOf(bodies),
                List.copyOf(s.particles), List.copyOf(s.sounds), s.level.m_46467_() - s.pausedTicks));
        s.particles.clear();
        s.sounds.clear();
    }

    /**
     * Copies every data entry while holding the read lock so the list is consistent; reflective
     * access failure becomes an IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    private static List<SynchedEntityData.DataValue<?>> snapshotData(SynchedEntityData data) {
        try {
            var lock = (ReadWriteLock) DATA_LOCK.get(data);
            lock.readLock().lock();
            try {
                var items = (Int2ObjectMap<SynchedEntityData.DataItem<?>>) DATA_ITEMS.get(data);
                var result = new ArrayList<SynchedEntityData.DataValue<?>>();
                for (var item : items.values()) {
                    result.add(item.m_253123_());
                }
                return List.copyOf(result);
            } finally {
                lock.readLock().unlock();
            }
        } catch (IllegalAccessException unavailable) {
            throw new IllegalStateException("Preview metadata snapshot is unavailable", unavailable);
        }
    }

    /**
     * Queues local positions of changes inside the stage box (x ±36, z ±8, y -1 to 6) of any
     * session in this level; frame diffs and sends them.
     */
    public static void blockChanged(ServerLevel level, BlockPos position) {
        if (!level.m_46472_().equals(DIMENSION) || !level.m_7654_().m_18695_()) {
            return;
        }
        for (var session : SESSIONS.values()) {
            if (session.level == level) {
                var local = position.m_121996_(session.center);
                if (Math.abs(local.m_123341_()) <= 36 && Math.abs(local.m_123343_()) <= 8 && local.m_123342_() >= -1
                        && local.m_123342_() <= 6) {
                    session.changedTerrain.add(local.m_7949_());
                }
            }
        }
    }

    /**
     * Queues level events near a session's center, up to 32 per session between frames.
     */
    public static void levelEvent(ServerLevel level, int event, BlockPos position, int data) {
        if (!level.m_46472_().equals(DIMENSION) || !level.m_7654_().m_18695_()) {
            return;
        }
        for (var session : SESSIONS.values()) {
            if (session.level == level && session.center.m_123331_(position) < 4096 && session.events.size() < 32) {
                var nbt = new CompoundTag();
                nbt.m_128405_("event", event);
                nbt.m_128405_("data", data);
                nbt.m_128405_("x", position.m_123341_());
                nbt.m_128405_("y", position.m_123342_());
                nbt.m_128405_("z", position.m_123343_());
                session.events.add(nbt);
            }
        }
    }

    /**
     * Queues entity status bytes for tracked actors, up to 32 events per session between frames.
     */
    public static void entityEvent(Entity entity, byte event) {
        if (!preview(entity) || entity.m_9236_().f_46443_) {
            return;
        }
        for (var session : SESSIONS.values()) {
            if (session.actors.contains(entity.m_20148_()) && session.events.size() < 32) {
                var nbt = new CompoundTag();
                nbt.m_128405_("actor", entity.m_19879_());
                nbt.m_128344_("byte", event);
                session.events.add(nbt);
            }
        }
    }

    /**
     * Adds the captured spell particle packet to the first session tracking the entity, with room
     * for up to 256 events, and stops there.
     */
    public static void spellParticles(Entity entity, Object packet) {
        if (entity.m_9236_().f_46443_ || !preview(entity) || !(entity.m_9236_() instanceof ServerLevel level)
                || !level.m_7654_().m_18695_()) {
            return;
        }
        for (var session : SESSIONS.values()) {
            if (session.actors.contains(entity.m_20148_()) && session.events.size() < 256) {
                var event = PreviewIronsParticles.capture(packet);
                if (event != null) {
                    session.events.add(event);
                }
                return;
            }
        }
    }

    /**
     * Like entityEvent but marked spellEvent and allowed up to 64 queued events.
     */
    public static void spellEntityEvent(Entity entity, byte event) {
        if (!preview(entity) || entity.m_9236_().f_46443_) {
            return;
        }
        for (var session : SESSIONS.values()) {
            if (session.actors.contains(entity.m_20148_()) && session.events.size() < 64) {
                var nbt = new CompoundTag();
                nbt.m_128405_("actor", entity.m_19879_());
                nbt.m_128344_("byte", event);
                nbt.m_128379_("spellEvent", true);
                session.events.add(nbt);
            }
        }
    }

    /**
     * Records for every viewer of a matching session.
     */
    public static void particles(ServerLevel level, ParticleOptions particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        particles(level, null, particle, x, y, z, count, dx, dy, dz, speed);
    }

    /**
     * Encodes particles near a session's center as packet bytes, with count capped at 256. Up to
     * 64 are kept per session, and packets over 4096 bytes are dropped.
     */
    public static void particles(ServerLevel level, ServerPlayer viewer, ParticleOptions particle, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        if (!level.m_7654_().m_18695_() || !level.m_46472_().equals(DIMENSION) || SESSIONS.isEmpty()) {
            return;
        }
        for (var session : SESSIONS.values()) {
            if (session.level == level && (viewer == null || viewer == session.viewer)
                    && session.particles.size() < 64 && session.center.m_203198_(x, y, z) < 4096) {
                var buffer = new FriendlyByteBuf(Unpooled.buffer());
                try {
                    new ClientboundLevelParticlesPacket(particle, false, x, y, z, (float) dx, (float) dy, (float) dz,
                            (float) speed, Math.min(256, count)).m_5779_(buffer);
                    if (buffer.readableBytes() <= 4096) {
                        var packet = new byte[buffer.readableBytes()];
                        buffer.readBytes(packet);
                        session.particles.add(packet);
                    }
                } finally {
                    buffer.release();
                }
            }
        }
    }

    // Only entities traceable to a running session may enter the preview dimension.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void joined(EntityJoinLevelEvent event) {
        // Runs at highest priority so a refused entity is cancelled before other listeners see it.
        if (event.getLevel().m_5776_() || !event.getLevel().m_46472_().equals(DIMENSION)) {
            return;
        }
        // Entities loaded from saved chunks are always refused, so nothing persists into a new
        // scene.
        if (event.loadedFromDisk()) {
            event.setCanceled(true);
            return;
        }
        // Attribution order: the session running through invoke, then a session named by the
        // entity's explicit provenance token, then a session tracking one of its birth sources,
        // then any session whose center is close enough.
        var current = CAST.get();
        if (current == null && PreviewSpawnProvenance.explicit(event.getEntity())) {
            var token = event.getEntity().getPersistentData().m_128342_("HYRMPreviewSession");
            for (var session : SESSIONS.values()) {
                if (session.level == event.getLevel() && session.token.equals(token)) {
                    current = session;
                    break;
                }
            }
        }
        if (current == null) {
            for (var source : birthSources(event.getEntity())) {
                for (var session : SESSIONS.values()) {
                    if (session.level == event.getLevel() && session.actors.contains(source)) {
                        current = session;
                        break;
                    }
                }
                if (current != null) {
                    break;
                }
            }
        }
        if (current == null) {
            for (var session : SESSIONS.values()) {
                if (session.level == event.getLevel()
                        && event.getEntity().m_20182_().m_82557_(Vec3.m_82512_(session.center)) < 4096) {
                    current = session;
                    break;
                }
            }
        }
        if (current != null) {
            // Once the level holds 256 entities, further joins are refused even for a known
            // session.
            long actors = 0;
            for (var ignored : current.level.m_142646_().m_142273_()) {
                actors++;
            }
            if (actors >= 256) {
                event.setCanceled(true);
                return;
            }
            // Accepted entities are tracked, given the session token and the current paused total.
            current.actors.add(event.getEntity().m_20148_());
            current.actorReferences.put(event.getEntity().m_20148_(), event.getEntity());
            event.getEntity().getPersistentData().m_128356_("HYRMPreviewPausedTicks", current.pausedTicks);
            event.getEntity().getPersistentData().m_128362_("HYRMPreviewSession", current.token);
            // The side is inherited from the spawning parent: the managed tick entity, then the
            // managed spawn context, then the caster when this session is executing.
            Entity parent = ManagedSpawnContext.currentTickEntity();
            if (parent == null) {
                parent = ManagedSpawnContext.current();
            }
            if (parent == null && CAST.get() == current) {
                parent = current.caster;
            }
            if (parent != null && parent.getPersistentData().m_128441_("HYRMPreviewSide")) {
                event.getEntity().getPersistentData()
                        .m_128405_("HYRMPreviewSide", parent.getPersistentData().m_128451_("HYRMPreviewSide"));
            }
        } else {
            event.setCanceled(true);
        }
    }

    /**
     * Collects UUIDs that may link a newborn to a session: itself, its summoned_by link, and each
     * source, owner and origin known for it and for the current managed spawn contexts.
     */
    private static Set<UUID> birthSources(Entity born) {
        var result = new LinkedHashSet<UUID>();
        result.add(born.m_20148_());
        var data = born.getPersistentData();
        if (data.m_128403_("hyw_recruitment_manager:summoned_by")) {
            result.add(data.m_128342_("hyw_recruitment_manager:summoned_by"));
        }
        addSource(result, born);
        addSource(result, ManagedSpawnContext.current());
        addSource(result, ManagedSpawnContext.currentTickSource());
        addSource(result, ManagedSpawnContext.currentTickEntity());
        return result;
    }

    /**
     * Null entities add nothing; otherwise the entity, all SpawnDescendants owners and the
     * origin's source are added.
     */
    private static void addSource(Set<UUID> sources, Entity entity) {
        if (entity == null) {
            return;
        }
        sources.add(entity.m_20148_());
        for (var owner : SpawnDescendants.owners(entity)) {
            sources.add(owner.m_20148_());
        }
        var origin = SpawnDescendants.origin(entity);
        if (origin != null) {
            sources.add(origin.source());
        }
    }

    /**
     * Ends a session: it is removed first so hooks ignore it, the slot release time is recorded,
     * any open cast and counter spell are cancelled, and every tracked entity is cleared from the
     * runtimes and roster and then passed to m_146870_. The chunk range set true in request is
     * passed false.
     */
    public static void stop(UUID owner) {
        var s = SESSIONS.remove(owner);
        if (s == null) {
            return;
        }
        RELEASED_SLOTS.put(s.slot, (long) s.level.m_7654_().m_129921_());
        if (s.spell != null && s.begun && !s.done) {
            MageBridge.cancel(s.spell, s.caster);
        }
        if (s.caster != null) {
            ImpactRuntime.clearPreview(s.caster);
            FeatureSummons.clearPreview(s.caster);
        }
        if (s.counterSpell != null && s.threat != null) {
            MageBridge.cancel(s.counterSpell, s.threat);
        }
        for (var id : List.copyOf(s.actors)) {
            var entity = s.actorReferences.get(id);
            if (entity == null) {
                entity = s.level.m_8791_(id);
            }
            if (entity != null) {
                if (entity instanceof Mob mob) {
                    ImpactRuntime.clearPreview(mob);
                    FeatureSummons.clearPreview(mob);
                    MageCasting.forget(mob);
                    UnitRoster.get(s.level.m_7654_()).remove(mob.m_20148_());
                    CombatService.forget(mob);
                }
                entity.m_146870_();
            }
        }
        for (int cx = (s.center.m_123341_() - 32) >> 4; cx <= (s.center.m_123341_() + 32) >> 4; cx++) {
            for (int cz = -2; cz <= 2; cz++) {
                s.level.m_8602_(cx, cz, false);
            }
        }
    }

    /**
     * Logout ends the player's session and forgets its throttle time.
     */
    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        stop(event.getEntity().m_20148_());
        LAST.remove(event.getEntity().m_20148_());
    }

    /**
     * Server stop ends every session and clears all throttle and slot records.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (var id : List.copyOf(SESSIONS.keySet())) {
            stop(id);
        }
        LAST.clear();
        RELEASED_SLOTS.clear();
    }
}
