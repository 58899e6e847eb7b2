/*
 * Runs an editor preview on the client: each start method tears down any running preview, builds a
 * fresh MagePreviewScene, records the live client level and a new session token, and asks the
 * server through MagePreviewNetwork to simulate the chosen setup. The server answers with frames
 * that accept applies: it creates or updates one client entity per body id, keeps several per-id
 * caches in step, and replays sounds, particles and block or entity events. Between frames, tick
 * advances the scene and interpolates motion, while draw renders the scene into a GUI rectangle
 * through an orbit camera that the mouse handlers control. All state is static, so only one
 * preview exists at a time, and stop resets every field whenever a new preview starts or the live
 * level changes.
 */
package com.garmera.hywrecruitmentmanager.mage.client;

import com.garmera.hywrecruitmentmanager.abilities.SkillNetwork;
import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.abilities.client.SkillPoses;
import com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.MageSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SkillSpec;
import com.garmera.hywrecruitmentmanager.mage.MageBridge;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewNetwork;
import com.garmera.hywrecruitmentmanager.mage.PreviewActorMotion;
import com.garmera.hywrecruitmentmanager.mage.PreviewAnimationState;
import com.garmera.hywrecruitmentmanager.mage.PreviewAudioPolicy;
import com.garmera.hywrecruitmentmanager.mage.PreviewIronsParticles;
import com.garmera.hywrecruitmentmanager.mage.PreviewNativeVisuals;
import com.garmera.hywrecruitmentmanager.mage.PreviewSceneOptions;
import com.garmera.hywrecruitmentmanager.mixin.PreviewEntityAccess;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.client.utils.RenderingEntityTracker;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/** Owns exactly one independent snapshot client world. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class MagePreviewClient {
    /**
     * Session id sent with every request; it is non-null only between a start method that sent a
     * request and the next stop. accept drops frames carrying any other token, and sound and
     * options do nothing while it is null.
     */
    private static UUID token;
    /**
     * Preview world; null while no preview runs, and almost every method returns early in that
     * case.
     */
    private static MagePreviewScene scene;
    /**
     * Level held in client.f_91073_ when the preview started; tick compares it by reference and
     * stops the preview once the client moves to another level.
     */
    private static ClientLevelIdentity live;

    /**
     * Filters every sound the client plays while a preview exists. A sound counts as
     * preview-sourced if it is already tracked or if it plays while MagePreviewScene.active() is
     * this scene. PreviewAudioPolicy decides whether it may play, and a null sound cancels it.
     * Allowed preview sounds join SOUNDS so stop can silence them later. With no scene, nothing is
     * filtered.
     */
    @SubscribeEvent public static void isolatedAudio(PlaySoundEvent event) {
        SoundInstance instance = event.getSound();
        if (instance == null || scene == null) return;
        boolean previewSource = SOUNDS.contains(instance) || MagePreviewScene.active() == scene;
        if (!PreviewAudioPolicy.allow(true, previewSource, instance.m_8070_())) {
            event.setSound(null);
        } else if (previewSource && !SOUNDS.contains(instance)) {
            SOUNDS.add(instance);
        }
    }

    /**
     * Plays one server-reported sound locally. It rejects the sound when no session exists, when
     * volume or pitch is NaN or infinite, when volume is zero or less, or when the source is MUSIC
     * or RECORDS.
     */
    public static void sound(MagePreviewNetwork.Sound value) {
        if (token == null || !Float.isFinite(value.volume()) || !Float.isFinite(value.pitch())
            || value.volume() <= 0F
            || value.source() == net.minecraft.sounds.SoundSource.MUSIC
            || value.source() == net.minecraft.sounds.SoundSource.RECORDS) return;
        // Ids that fail to parse or are not in the sound registry are dropped without error.
        ResourceLocation id = ResourceLocation.m_135820_(value.id());
        if (id == null || !ForgeRegistries.SOUND_EVENTS.containsKey(id)) return;
        // The counter rises before the capacity check below, so sounds dropped by the 64 cap still
        // count as received.
        previewSoundEvents = Math.min(Long.MAX_VALUE, previewSoundEvents + 1L);
        // Drops tracked instances that fail the sound manager's m_120403_ check, so the cap below
        // counts only what remains.
        SOUNDS.removeIf(instance -> !Minecraft.m_91087_().m_91106_().m_120403_(instance));
        // At most 64 tracked sounds; once 64 are held, further ones are skipped until some are
        // pruned.
        if (SOUNDS.size() >= 64) return;
        // Volume is capped at 2 and pitch clamped to [0.1, 4]: pitch 6 becomes 4, and 0.05 becomes
        // 0.1. Attenuation NONE at 0,0,0 keeps level constant regardless of where the camera is.
        SimpleSoundInstance sound = new SimpleSoundInstance(id, value.source(),
            Math.min(2F, value.volume()), Math.max(0.1F, Math.min(4F, value.pitch())),
            RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.NONE, 0D, 0D, 0D, true);
        // Tracked before it is played, so when isolatedAudio sees this instance it already finds
        // it in SOUNDS and treats it as preview-sourced.
        SOUNDS.add(sound);
        Minecraft.m_91087_().m_91106_().m_120367_(sound);
    }

    /**
     * Advances the preview once per client tick, at the END phase only.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || scene == null) return;
        Minecraft client = Minecraft.m_91087_();
        // The level check runs before the pause check, so a preview is still torn down while
        // paused if the player leaves the level or the player is gone.
        if (live == null || client.f_91073_ != live.level() || client.f_91074_ == null) {
            stop();
            return;
        }
        if (paused) return;
        // Moves the scene's counter forward by one tick locally; accept never lets frames move it
        // backwards.
        scene.m_104637_(scene.m_46467_() + 1L);
        scene.m_104746_(18000L);
        // Both passes run through scene.inside, the same wrapper accept and draw use for work on
        // the preview world.
        scene.inside(() -> {
            // First pass: each body whose m_213877_ and m_20159_ checks are false is passed to
            // scene.m_104639_. The values are copied first so changes to BODIES during the pass
            // cannot break iteration, and failures only set a notice so one body cannot halt the
            // preview.
            for (Entity entity : List.copyOf(BODIES.values())) {
                try {
                    if (!entity.m_213877_() && !entity.m_20159_()) scene.m_104639_(entity);
                } catch (RuntimeException | LinkageError incompatible) {
                    message = "Some native client effects are unavailable for this spell.";
                }
            }
            // Second pass: restore then animate the motion data, tick spell visuals, and re-add
            // any body that reports m_213877_ under its own id. A body therefore stays visible
            // until a frame omits it, and only then is it discarded by accept.
            for (Entity entity : List.copyOf(BODIES.values())) {
                try {
                    PreviewActorMotion motion = MOTIONS.get(entity.m_19879_());
                    if (motion != null) {
                        motion.restore(entity);
                        motion.animate(entity);
                    }
                    if (entity instanceof LivingEntity living) PreviewSpellVisuals.tick(living);
                    if (entity.m_213877_()) {
                        ((PreviewEntityAccess) entity).hyrm$restorePreviewEntity();
                        scene.m_104627_(entity.m_19879_(), entity);
                    }
                } catch (RuntimeException | LinkageError incompatible) {
                    message = "Some native client effects are unavailable for this spell.";
                }
            }
        });
    }

    /**
     * Scene options reach the server only while a session token exists.
     */
    public static void options(PreviewSceneOptions value) { if (token != null) MagePreviewNetwork.options(token, value); }
    public static MagePreviewScene scene() { return scene; }

    /**
     * Status line drawn under the scene, wrapped to at most two lines; frames, error handlers,
     * start methods and stop all overwrite it.
     */
    private static String message = "Select a usage rule, then Preview Spell.";
    /**
     * Body ids whose spawn state has already been applied; Set.add returns true only on first
     * insertion, so spawnAccept runs once per id.
     */
    private static final Set<Integer> SPAWNED = new HashSet<>();
    /**
     * Client entity per server body id. Insertion order is kept, so tick, the header role list and
     * rendering all walk bodies in the order they first appeared.
     */
    private static final Map<Integer, Entity> BODIES = new LinkedHashMap<>();

    private MagePreviewClient() { }

    /**
     * Uses distance 0.
     */
    public static void start(EntitySpec spec, MageSpec.Spell spell) { start(spec, spell, 0D); }
    /**
     * Rejects any spell without exactly one usage rule before calling stop, so an invalid request
     * leaves a running preview untouched. With no level or no m_91403_ value it returns after
     * stop, leaving no preview.
     */
    public static void start(EntitySpec spec, MageSpec.Spell spell, double distance) {
        if (spell.rules().size() != 1) throw new IllegalArgumentException("Choose one usage rule to preview.");
        stop();
        previewParticleEvents = 0L;
        previewSoundEvents = 0L;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.m_91403_() == null) return;
        scene = new MagePreviewScene(client);
        live = new ClientLevelIdentity(client.f_91073_);
        token = UUID.randomUUID();
        message = "Preparing isolated spell preview\u2026";
        // Sends a copy of the spec whose mage part holds only the chosen spell, with skin and
        // sounds copied over. The start methods differ in the integer passed here: 0 for spells, 1
        // for projectiles, 2 for features, 3 for skills and 4 for potions.
        MagePreviewNetwork.scene(token, new EntitySpec(spec.entityType(), spec.defaultEquipment(),
            spec.equipment(), spec.attributes(), spec.scale(),
            spec.equipmentTier(), spec.aiOverride(), spec.projectileDamage(), spec.behavior(),
            spec.enchantments(), spec.unbreakableEquipment(), spec.effects(), spec.projectileAmmo(),
            new MageSpec(true, false, List.of(spell))).withSkin(spec.skin()).withSounds(spec.sounds()),
            0, false, distance);
    }

    /**
     * Ends the session: tells the server while the token is still known, forgets cast animations
     * while BODIES is still filled, discards every scene entity, then posts a level unload event
     * for the preview world so listeners drop state tied to it. With no preview running, only
     * fields are reset.
     */
    public static void stop() {
        if (token != null) MagePreviewNetwork.stop(token);
        token = null;
        BODIES.values().forEach(entity -> { if (entity instanceof Mob mob) MageCastAnimations.forget(mob); });
        if (scene != null) {
            scene.inside(() -> {
                // Entities are gathered into a list first so removing them does not alter the
                // collection being iterated.
                List<Entity> entities = new ArrayList<>();
                scene.m_104735_().forEach(entities::add);
                entities.forEach(entity ->
                    scene.m_171642_(entity.m_19879_(), Entity.RemovalReason.DISCARDED));
            });
            net.minecraftforge.common.MinecraftForge.EVENT_BUS
                .post(new net.minecraftforge.event.level.LevelEvent.Unload(scene));
        }
        BODIES.clear();
        SPAWNED.clear();
        PHASES.clear();
        SHOTS.clear();
        CAST_SEQUENCES.clear();
        SKILL_TIMES.clear();
        MOTIONS.clear();
        ATTRIBUTES.clear();
        EFFECTS.clear();
        // -1 lets the first frame of the next session pass the ordering check in accept, since any
        // tick of 0 or more is not below it.
        lastFrameTick = -1L;
        paused = false;
        dragButton = -1;
        scene = null;
        live = null;
        // Each tracked sound is passed to the sound manager's m_120399_ before the list is
        // emptied.
        SOUNDS.forEach(Minecraft.m_91087_().m_91106_()::m_120399_);
        SOUNDS.clear();
        MagePreviewParticles.clear();
        message = "Select a usage rule, then Preview Spell.";
    }

    /**
     * Uses distance 0.
     */
    public static void startFeature(EntitySpec spec, CombatFeaturesSpec.Rule rule) {
        startFeature(spec, rule, 0D);
    }

    /**
     * Same setup as start, but the spec's combat features are replaced by just this rule, forced
     * enabled, and sent with integer 2.
     */
    public static void startFeature(EntitySpec spec,
        CombatFeaturesSpec.Rule rule, double distance) {
        stop();
        previewParticleEvents = 0L;
        previewSoundEvents = 0L;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.m_91403_() == null) return;
        scene = new MagePreviewScene(client);
        live = new ClientLevelIdentity(client.f_91073_);
        token = UUID.randomUUID();
        message = "Preparing isolated feature preview\u2026";
        MagePreviewNetwork.scene(token, spec.withFeatures(new CombatFeaturesSpec(
            List.of(rule.withEnabled(true)))), 2, false, distance);
    }

    /**
     * Uses distance 0.
     */
    public static void startSkill(EntitySpec spec) {
        startSkill(spec, 0D);
    }

    /**
     * Sends the spec unchanged with integer 3.
     */
    public static void startSkill(EntitySpec spec, double distance) {
        stop();
        previewParticleEvents = 0L;
        previewSoundEvents = 0L;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.m_91403_() == null) return;
        scene = new MagePreviewScene(client);
        live = new ClientLevelIdentity(client.f_91073_);
        token = UUID.randomUUID();
        message = "Preparing skill preview\u2026";
        MagePreviewNetwork.scene(token, spec, 3, false, distance);
    }

    /**
     * Uses distance 0.
     */
    public static void startSkill(EntitySpec spec, SkillSpec skills) {
        startSkill(spec, skills, 0D);
    }

    /**
     * Rebuilds the spec with default mage and ability parts and the given skills, so only the
     * skill setup differs from a plain entity, then starts a skill preview.
     */
    public static void startSkill(EntitySpec spec, SkillSpec skills, double distance) {
        startSkill(new EntitySpec(spec.entityType(), spec.defaultEquipment(),
            spec.equipment(), spec.attributes(), spec.scale(), spec.equipmentTier(),
            spec.aiOverride(), spec.projectileDamage(), spec.behavior(), spec.enchantments(),
            spec.unbreakableEquipment(), spec.effects(), spec.projectileAmmo(),
            com.garmera.hywrecruitmentmanager.editor.data.MageSpec.DEFAULT,
            com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec.DEFAULT,
            skills).withSkin(spec.skin()).withSounds(spec.sounds()), distance);
    }

    /**
     * Uses distance 0.
     */
    public static void startProjectile(EntitySpec spec,
        AbilitySpec.ProjectileRule rule, boolean blockTarget) {
        startProjectile(spec, rule, blockTarget, 0D);
    }

    /**
     * Builds a spec with default mage and skill parts and an ability part holding this one
     * projectile rule with its first flag true and the potion side empty and false; blockTarget
     * goes to the server with integer 1.
     */
    public static void startProjectile(EntitySpec spec,
        AbilitySpec.ProjectileRule rule, boolean blockTarget, double distance) {
        stop();
        previewParticleEvents = 0L;
        previewSoundEvents = 0L;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.m_91403_() == null) return;
        scene = new MagePreviewScene(client);
        live = new ClientLevelIdentity(client.f_91073_);
        token = UUID.randomUUID();
        message = "Preparing isolated projectile preview\u2026";
        EntitySpec configured = new EntitySpec(spec.entityType(), spec.defaultEquipment(),
            spec.equipment(), spec.attributes(), spec.scale(),
            spec.equipmentTier(), spec.aiOverride(), spec.projectileDamage(), spec.behavior(),
            spec.enchantments(), spec.unbreakableEquipment(), spec.effects(),
            spec.projectileAmmo(), com.garmera.hywrecruitmentmanager.editor.data
                .MageSpec.DEFAULT, new com.garmera.hywrecruitmentmanager.editor.data
                .AbilitySpec(true, List.of(rule), false, List.of()),
            SkillSpec.DEFAULT).withSkin(spec.skin()).withSounds(spec.sounds());
        MagePreviewNetwork.scene(token, configured, 1, blockTarget, distance);
    }

    /**
     * Mirror of startProjectile for potions: the ability part has the projectile side empty and
     * false, the potion side true with only this rule, and integer 4.
     */
    public static void startPotion(EntitySpec spec,
        AbilitySpec.PotionRule rule, double distance) {
        stop();
        previewParticleEvents = 0L;
        previewSoundEvents = 0L;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.m_91403_() == null) return;
        scene = new MagePreviewScene(client);
        live = new ClientLevelIdentity(client.f_91073_);
        token = UUID.randomUUID();
        message = "Preparing potion preview\u2026";
        EntitySpec configured = new EntitySpec(spec.entityType(), spec.defaultEquipment(),
            spec.equipment(), spec.attributes(), spec.scale(),
            spec.equipmentTier(), spec.aiOverride(), spec.projectileDamage(), spec.behavior(),
            spec.enchantments(), spec.unbreakableEquipment(), spec.effects(),
            spec.projectileAmmo(), com.garmera.hywrecruitmentmanager.editor.data
            .MageSpec.DEFAULT, new com.garmera.hywrecruitmentmanager.editor.data
            .AbilitySpec(false, List.of(), true, List.of(rule)),
            SkillSpec.DEFAULT).withSkin(spec.skin()).withSounds(spec.sounds());
        MagePreviewNetwork.scene(token, configured, 4, false, distance);
    }

    /**
     * Local-only particle viewer: it creates a scene but no token and sends no request, so accept
     * ignores all frames and sound refuses to play; only particle fills the scene. It also resets
     * the camera, which no other start method does.
     */
    public static void startVisual() {
        stop();
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.m_91403_() == null) return;
        scene = new MagePreviewScene(client);
        live = new ClientLevelIdentity(client.f_91073_);
        message = "Particle preview \u00b7 native factory";
        resetCamera();
    }

    /**
     * Emits eight particles per call; each passes 0, 1, 0 followed by a random value in [-0.02,
     * 0.02), a fixed 0.02 and another random value in [-0.02, 0.02).
     */
    public static void particle(net.minecraft.core.particles.ParticleOptions particle) {
        if (scene == null) return;
        for (int index = 0; index < 8; ++index) scene.m_7106_(particle, 0, 1, 0,
            (Math.random() - 0.5D) * 0.04D, 0.02D, (Math.random() - 0.5D) * 0.04D);
    }

    /**
     * Same setup as the other start methods, but the request goes through
     * MagePreviewNetwork.battle with the scene options instead of scene.
     */
    public static void startBattle(EntitySpec spec,
        PreviewSceneOptions options) {
        stop();
        previewParticleEvents = 0L;
        previewSoundEvents = 0L;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.m_91403_() == null) return;
        scene = new MagePreviewScene(client);
        live = new ClientLevelIdentity(client.f_91073_);
        token = UUID.randomUUID();
        message = "Preparing battle preview\u2026";
        MagePreviewNetwork.battle(token, spec, options);
    }

    /**
     * Skill start tick and length; record equality lets accept detect a new skill use by comparing
     * with the stamp from the previous frame.
     */
    private record SkillStamp(long started, int duration) { }
    /**
     * Holds the live level; tick compares the wrapped level by reference.
     */
    private record ClientLevelIdentity(ClientLevel level) { }
    /**
     * Sounds that belong to the preview, so stop can halt them and isolatedAudio can recognize
     * them.
     */
    private static final List<SoundInstance> SOUNDS = new ArrayList<>();
    /**
     * The maps below are keyed by body id and are cleared per id when a body leaves a frame or its
     * update throws, and entirely in stop. CAST_SEQUENCES and PHASES detect a new cast, SHOTS the
     * last shot count, SKILL_TIMES the last skill stamp.
     */
    private static final Map<Integer, Long> CAST_SEQUENCES = new HashMap<>();
    private static final Map<Integer, Integer> PHASES = new HashMap<>();
    private static final Map<Integer, Integer> SHOTS = new HashMap<>();
    private static final Map<Integer, SkillStamp> SKILL_TIMES = new HashMap<>();
    /**
     * Per-body motion used by tick to animate and by draw to interpolate positions.
     */
    private static final Map<Integer, PreviewActorMotion> MOTIONS = new HashMap<>();
    /**
     * Last attribute and effect lists applied per body, so unchanged lists are not reapplied every
     * frame.
     */
    private static final Map<Integer, net.minecraft.nbt.Tag> ATTRIBUTES = new HashMap<>();
    private static final Map<Integer, net.minecraft.nbt.Tag> EFFECTS = new HashMap<>();
    /**
     * Highest frame tick accepted in this session.
     */
    private static long lastFrameTick = -1L;
    private static boolean paused;
    /**
     * Default orbit view; resetCamera restores these same values.
     */
    private static float cameraYaw = 25F, cameraPitch = 18F, cameraZoom = 1F;
    private static double cameraPanX, cameraPanY;
    /**
     * Last rectangle passed to draw, used by insideView for hit testing, so the mouse handlers act
     * on where the preview was last drawn. dragButton -1 means no drag is in progress.
     */
    private static int viewX, viewY, viewWidth, viewHeight, dragButton = -1;
    /** Accepted preview-only client-world diagnostics; never live-level counters. */
    private static long previewParticleEvents;
    private static long previewSoundEvents;
    public static boolean paused() { return paused; }
    /**
     * Sets the local flag and tells the server; the next frame overwrites the flag from the
     * bodies' PreviewPaused values, so the server's state decides in the end.
     */
    public static void pause(boolean value) {
        paused = value;
        if (token != null) MagePreviewNetwork.pause(token, value);
    }

    /**
     * Applies one server frame in stages: validate and order it, create or update each body,
     * resolve links between bodies, remove bodies that are gone, then replay particles and
     * deferred events.
     */
    public static void accept(MagePreviewNetwork.Frame frame) {
        if (token == null || !token.equals(frame.token())) return;
        Minecraft client = Minecraft.m_91087_();
        // A frame arriving after the live level is gone ends the preview.
        if (client.f_91073_ == null || scene == null) { stop(); return; }
        // Frames older than the last accepted one are dropped; equal ticks are reapplied, and
        // negative ticks skip ordering entirely. With 40 accepted, 39 is dropped, 40 is applied
        // again, and -1 is applied without changing lastFrameTick.
        if (frame.tick() >= 0L && frame.tick() < lastFrameTick) return;
        if (frame.tick() >= 0L) {
            lastFrameTick = frame.tick();
            // The scene's tick only moves forward: if local ticking already reached 45, a frame at
            // 42 leaves it at 45.
            scene.m_104637_(Math.max(scene.m_46467_(), frame.tick()));
        }
        // Paused when any body carries PreviewPaused; a frame with no bodies unpauses.
        paused = frame.bodies().stream()
            .anyMatch(body -> body.tag().m_128471_("PreviewPaused"));
        message = frame.message();
        frame.sounds().forEach(MagePreviewClient::sound);
        previewParticleEvents = Math.min(Long.MAX_VALUE,
            previewParticleEvents + frame.particles().size());
        // present collects the ids seen this frame for the removal pass; events and client cast
        // phases are deferred until every body exists.
        Set<Integer> present = new HashSet<>();
        List<net.minecraft.nbt.CompoundTag> events = new ArrayList<>();
        List<Runnable> clientPhases = new ArrayList<>();
        for (MagePreviewNetwork.Body state : frame.bodies()) {
                // Event and terrain entries are not entities: events are replayed at the end of
                // the frame, terrain goes to the scene, and neither enters present.
                if (state.type().equals("hyw_recruitment_manager:preview_event")) {
                    events.add(state.tag());
                    continue;
                }
                if (state.type().equals("hyw_recruitment_manager:preview_terrain")) {
                    scene.terrain(state.tag());
                    continue;
                }
                // Each real body resets the scene origin from its tag, so the last one processed
                // in a frame decides it.
                scene.origin(new BlockPos(state.tag().m_128451_("PreviewOriginX"),
                    state.tag().m_128451_("PreviewOriginY"),
                    state.tag().m_128451_("PreviewOriginZ")));
                // Recorded before the try; a body whose update fails is still cleared, because the
                // catch removes it from BODIES itself.
                present.add(state.id());
                Entity entity = BODIES.get(state.id());
                try {
                    // A body removed locally but still in the frame is restored and put back under
                    // the same id.
                    if (entity != null && entity.m_213877_()) {
                        ((com.garmera.hywrecruitmentmanager.mixin.PreviewEntityAccess) entity)
                            .hyrm$restorePreviewEntity();
                        scene.m_104627_(entity.m_19879_(), entity);
                    }
                    if (entity == null) {
                        // Players become a RemotePlayer using the local player's profile, or a
                        // random "Preview Ally" profile when there is no local player. Other types
                        // come from the entity registry; an unknown type or a factory returning
                        // null skips the body.
                        if (state.type().equals("minecraft:player")) {
                            LocalPlayer local = client.f_91074_;
                            entity = new RemotePlayer(scene, local == null
                                ? new GameProfile(UUID.randomUUID(), "Preview Ally")
                                : local.m_36316_());
                        } else {
                            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                                ResourceLocation.m_135820_(state.type()));
                            if (type == null) continue;
                            entity = type.m_20615_(scene);
                        }
                        if (entity == null) continue;
                        // The entity takes the server id, so target, owner, vehicle and event ids
                        // in later tags resolve through BODIES.
                        entity.m_20234_(state.id());
                    }
                    // A new body loads its full tag through m_20258_; a known body gets only the
                    // fields in liveState. The BODIES check must come before the put further down
                    // for this to tell the cases apart.
                    if (!BODIES.containsKey(state.id())) entity.m_20258_(state.tag());
                    else liveState(entity, state.tag());
                    entity.f_19811_ = true;
                    entity.m_6853_(state.tag().m_128471_("PreviewOnGround"));
                    // Attributes are applied only when the list differs from the one stored for
                    // this id; on first sight the previous value is null, so they always apply.
                    if (entity instanceof LivingEntity living
                        && state.tag().m_128441_("PreviewAttributes")) {
                        net.minecraft.nbt.ListTag list = state.tag()
                            .m_128437_("PreviewAttributes", 10);
                        net.minecraft.nbt.Tag previousAttributes = ATTRIBUTES.put(
                            state.id(), list.m_6426_());
                        if (!Objects.equals(previousAttributes, list)) {
                            living.m_21204_().m_22168_(list);
                        }
                        if (state.tag().m_128441_("Health"))
                            living.m_21153_(state.tag().m_128457_("Health"));
                        // Role and maximum health are kept in persistent data for the header drawn
                        // by draw; a missing role reads as empty and is hidden there.
                        living.getPersistentData().m_128359_("PreviewRole",
                            state.tag().m_128461_("PreviewRole"));
                        living.getPersistentData().m_128350_("PreviewMaxHealth",
                            state.tag().m_128457_("PreviewMaxHealth"));
                    }
                    if (!BODIES.containsKey(state.id())) {
                        BODIES.put(state.id(), entity);
                        scene.m_104627_(state.id(), entity);
                    }
                    // Age is resynced only when drift exceeds 5 ticks: local 100 against server
                    // 104 is kept, while 106 is adopted. Small drift is left alone so local
                    // ticking stays smooth between frames.
                    if (Math.abs(entity.f_19797_ - state.tag().m_128451_("PreviewTicks")) > 5)
                        entity.f_19797_ = state.tag().m_128451_("PreviewTicks");
                    // Casters get the spell phase plus environment and fire values copied into
                    // persistent data under HYRM keys on every frame.
                    if (entity instanceof Mob mob
                        && state.tag().m_128441_("PreviewSpell")) {
                        MageCastAnimations.phase(mob,
                            state.tag().m_128461_("PreviewSpell"),
                            state.tag().m_128451_("PreviewCastPhase"));
                        net.minecraft.nbt.CompoundTag data = mob.getPersistentData();
                        data.m_128379_("HYRMPreviewCaster", true);
                        data.m_128379_("HYRMPreviewDay",
                            state.tag().m_128471_("PreviewEnvironmentDay"));
                        data.m_128356_("HYRMPreviewFixedTime",
                            state.tag().m_128454_("PreviewFixedTime"));
                        data.m_128405_("HYRMPreviewCastPhase",
                            state.tag().m_128451_("PreviewCastPhase"));
                        data.m_128405_("HYRMPreviewServerFire",
                            state.tag().m_128451_("Fire"));
                    }
                    // A skill pose starts only when the start tick or length changes, so repeated
                    // frames of one use do not restart it. An unknown kind name makes valueOf
                    // throw, which the catch turns into dropping the body. The age passed is scene
                    // tick minus PreviewSkillAge.
                    if (entity instanceof Mob mob
                        && state.tag().m_128441_("PreviewSkill")) {
                        long at = state.tag().m_128454_("PreviewSkillAt");
                        SkillStamp stamp = new SkillStamp(at,
                            state.tag().m_128451_("PreviewSkillTicks"));
                        SkillStamp previous = SKILL_TIMES.put(state.id(), stamp);
                        if (!Objects.equals(previous, stamp))
                            SkillPoses.preview(mob, new SkillNetwork.Animation(mob.m_19879_(),
                                mob.m_20148_(), SkillRuntime.Kind.valueOf(
                            state.tag().m_128461_("PreviewSkill")),
                            state.tag().m_128451_("PreviewSkillPrep"),
                            state.tag().m_128451_("PreviewSkillTicks"),
                            state.tag().m_128471_("PreviewSkillTwo"),
                            state.tag().m_128471_("PreviewSkillDual"),
                            scene.m_46467_() - state.tag().m_128454_("PreviewSkillAge"),
                            state.tag().m_128457_("PreviewSkillYaw"),
                                state.tag().m_128451_("PreviewSkillStyle")));
                    }
                    // A shot pose replays when the positive shot count changes and a bow or
                    // trident pose flag is set. Trident pose picks DROWNED_TRIDENT for style
                    // DROWNED, otherwise TRIDENT; without it, BOW_FORWARD or BOW. Going from 2 to
                    // 3 shots with PreviewBowPose alone replays BOW with prep 0 and 12 ticks.
                    if (entity instanceof Mob mob && state.tag().m_128441_("PreviewShots")) {
                        int shots = state.tag().m_128451_("PreviewShots");
                        Integer previous = SHOTS.put(state.id(), shots);
                        if (shots > 0 && !Objects.equals(previous, shots)
                            && (state.tag().m_128471_("PreviewBowPose")
                                || state.tag().m_128471_("PreviewTridentPose")))
                            scene.inside(() -> SkillPoses.preview(mob, new SkillNetwork.Animation(
                                mob.m_19879_(), mob.m_20148_(), SkillRuntime.Kind.valueOf(
                                    state.tag().m_128471_("PreviewTridentPose")
                                        ? state.tag().m_128461_("PreviewTridentStyle")
                                            .equals("DROWNED") ? "DROWNED_TRIDENT" : "TRIDENT"
                                        : state.tag().m_128471_("PreviewBowForward")
                                            ? "BOW_FORWARD" : "BOW"),
                                0, 12, false, false)));
                    }
                    // Synced data arrives as an encoded entity-data packet; only values that
                    // differ from the current ones are applied, and the buffer is released even
                    // when decoding throws.
                    if (state.data().length > 0) {
                        FriendlyByteBuf buffer = new FriendlyByteBuf(
                            io.netty.buffer.Unpooled.wrappedBuffer(state.data()));
                        try {
                            ClientboundSetEntityDataPacket packet =
                                new ClientboundSetEntityDataPacket(buffer);
                            List<SynchedEntityData.DataValue<?>> changed = changedData(
                                entity.m_20088_(), packet.f_133144_());
                            if (!changed.isEmpty()) entity.m_20088_().m_135356_(changed);
                        } finally { buffer.release(); }
                    }
                    // Look, hurt, attack and swing fields are copied directly every frame; a
                    // PreviewSwingHand of 1 means off hand, any other value main hand.
                    if (entity instanceof LivingEntity living) {
                        living.m_5616_(state.tag().m_128457_("PreviewHeadYaw"));
                        living.m_5618_(state.tag().m_128457_("PreviewBodyYaw"));
                        living.f_20916_ = state.tag().m_128451_("PreviewHurtTime");
                        living.f_20921_ = state.tag().m_128457_("PreviewAttack");
                        living.f_20920_ = state.tag().m_128457_("PreviewAttackOld");
                        living.f_20911_ = state.tag().m_128471_("PreviewSwinging");
                        living.f_20913_ = state.tag().m_128451_("PreviewSwingTime");
                        living.f_20912_ = state.tag().m_128451_("PreviewSwingHand") == 1
                            ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                    }
                    // Motion data is created on first sight and fed the state just applied.
                    MOTIONS.computeIfAbsent(state.id(), key -> new PreviewActorMotion())
                        .accept(entity);
                    Entity visualEntity = entity;
                    scene.inside(() -> PreviewNativeVisuals.accept(visualEntity, state.tag()));
                    // A cast animation restarts when the phase or the cast sequence changes. If
                    // only the sequence changed, the animation is forgotten first so the same
                    // phase plays again. The bridge call is queued and runs after targets and
                    // owners are linked.
                    if (entity instanceof Mob castMob
                        && state.tag().m_128441_("PreviewSpell")) {
                        int phase = state.tag().m_128451_("PreviewCastPhase");
                        long sequence = state.tag().m_128454_("PreviewCastSequence");
                        Integer previous = PHASES.put(state.id(), phase);
                        if (!Objects.equals(previous, phase)
                            || !Objects.equals(CAST_SEQUENCES.get(state.id()), sequence)) {
                            if (Objects.equals(previous, phase))
                                MageCastAnimations.forget(castMob);
                            CAST_SEQUENCES.put(state.id(), sequence);
                            MageCastAnimations.phase(castMob,
                                state.tag().m_128461_("PreviewSpell"), phase);
                            clientPhases.add(() -> MageBridge.previewClientPhase(castMob,
                                state.tag().m_128461_("PreviewSpell"),
                                state.tag().m_128451_("PreviewSpellLevel"), phase));
                        }
                    }
                } catch (RuntimeException | LinkageError incompatible) {
                    // Any failure drops just this body: its caches go, it is discarded from the
                    // scene and a notice is shown, while the remaining bodies keep updating.
                    BODIES.remove(state.id()); PHASES.remove(state.id());
                    SHOTS.remove(state.id());
                    CAST_SEQUENCES.remove(state.id());
                    SKILL_TIMES.remove(state.id());
                    MOTIONS.remove(state.id());
                    ATTRIBUTES.remove(state.id());
                    EFFECTS.remove(state.id());
                    scene.m_171642_(state.id(), Entity.RemovalReason.DISCARDED);
                    message = "Some preview visuals are unavailable for this mob or spell.";
                }
        }
        // Second pass, after every body exists, so ids for targets, owners and vehicles resolve
        // even when the referenced body appears later in the frame.
        for (MagePreviewNetwork.Body state : frame.bodies()) {
            Entity entity = BODIES.get(state.id());
            if (entity == null) continue;
            scene.inside(() -> {
                if (SPAWNED.add(state.id()))
                    PreviewAnimationState.spawnAccept(entity, state.tag());
                PreviewAnimationState.accept(entity, state.tag());
                PreviewAnimationState.ownerAccept(entity, state.tag(), BODIES);
                PreviewNativeVisuals.castTargetAccept(entity, state.tag(), BODIES);
                PreviewNativeVisuals.castDataAccept(entity, state.tag());
            });
            if (entity instanceof Mob mob) {
                // An unknown or non-living target clears the target; native combat mobs also get
                // the same resolved target through setHywTarget.
                Entity target = BODIES.get(state.tag().m_128451_("PreviewTarget"));
                mob.m_6710_(target instanceof LivingEntity living ? living : null);
                if (mob instanceof BaseCombatEntity native_mob)
                    native_mob.setHywTarget(mob.m_5448_());
            }
            // Projectile owner comes from PreviewOwner; an id not in BODIES passes null.
            if (entity instanceof net.minecraft.world.entity.projectile.Projectile projectile
                && state.tag().m_128441_("PreviewOwner"))
                projectile.m_5602_(BODIES.get(state.tag().m_128451_("PreviewOwner")));
            // Riding changes only when the wanted vehicle differs from the current one: dismount,
            // then mount unless there is none or it is the entity itself.
            Entity vehicle = state.tag().m_128441_("PreviewVehicle")
                ? BODIES.get(state.tag().m_128451_("PreviewVehicle")) : null;
            if (entity.m_20202_() != vehicle) {
                entity.m_8127_();
                if (vehicle != null && vehicle != entity) entity.m_7998_(vehicle, true);
            }
        }
        // Queued cast phases run now that all bodies are placed and linked.
        scene.inside(() -> clientPhases.forEach(Runnable::run));
        // Bodies missing from this frame are discarded with every cache entry and cast animation;
        // removing through the entry set's removeIf is allowed during this walk.
        BODIES.entrySet().removeIf(entry -> {
            if (present.contains(entry.getKey())) return false;
            scene.m_171642_(entry.getKey(), Entity.RemovalReason.DISCARDED);
            SPAWNED.remove(entry.getKey());
            CAST_SEQUENCES.remove(entry.getKey());
            PHASES.remove(entry.getKey());
            SHOTS.remove(entry.getKey());
            SKILL_TIMES.remove(entry.getKey());
            MOTIONS.remove(entry.getKey());
            ATTRIBUTES.remove(entry.getKey());
            EFFECTS.remove(entry.getKey());
            if (entry.getValue() instanceof Mob mob) MageCastAnimations.forget(mob);
            return true;
        });
        MagePreviewParticles.accept(frame.particles());
        scene.inside(() -> {
            // Events replay after bodies exist. nativeParticle events replay as particles; actor
            // events go to that body, as a spell event or through m_7822_ with the byte, and are
            // skipped when the actor is unknown; the rest become scene events at x, y, z with
            // data.
            for (net.minecraft.nbt.CompoundTag event : events) {
                if (event.m_128441_("nativeParticle")) {
                    PreviewIronsParticles.replay(event);
                    continue;
                }
                if (event.m_128441_("actor")) {
                    Entity actor = BODIES.get(event.m_128451_("actor"));
                    if (actor != null) {
                        if (event.m_128471_("spellEvent"))
                            PreviewNativeVisuals.spellEntityEvent(actor,
                                event.m_128445_("byte"));
                        else actor.m_7822_(event.m_128445_("byte"));
                    }
                } else scene.m_46796_(event.m_128451_("event"),
                    new BlockPos(event.m_128451_("x"), event.m_128451_("y"),
                        event.m_128451_("z")), event.m_128451_("data"));
            }
        });
    }

    /**
     * Per-frame update for a known body. List values apply only at their exact sizes: Pos and
     * Motion need three doubles (NBT type 6) and Rotation two floats (type 5); anything else
     * leaves that value untouched.
     */
    private static void liveState(Entity entity, net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.ListTag position = tag.m_128437_("Pos", 6);
        if (position.size() == 3)
            entity.m_6034_(position.m_128772_(0), position.m_128772_(1), position.m_128772_(2));
        net.minecraft.nbt.ListTag motion = tag.m_128437_("Motion", 6);
        if (motion.size() == 3)
            entity.m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        net.minecraft.nbt.ListTag rotation = tag.m_128437_("Rotation", 5);
        if (rotation.size() == 2) {
            entity.m_146922_(rotation.m_128775_(0));
            entity.m_146926_(rotation.m_128775_(1));
        }
        entity.m_7311_(tag.m_128448_("Fire"));
        entity.m_20301_(tag.m_128448_("Air"));
        entity.m_20242_(tag.m_128471_("NoGravity"));
        entity.getPersistentData().m_128391_(tag.m_128469_("ForgeData"));
        if (entity instanceof LivingEntity living) {
            if (tag.m_128441_("Health")) living.m_21153_(tag.m_128457_("Health"));
            living.f_20919_ = tag.m_128448_("DeathTime");
            net.minecraft.nbt.ListTag armor = tag.m_128437_("ArmorItems", 10);
            net.minecraft.nbt.ListTag hands = tag.m_128437_("HandItems", 10);
            // Each slot reads from the hand or armor list by its type and index; indexes past the
            // list end are skipped, and a stack is set only when it differs from the worn one.
            for (net.minecraft.world.entity.EquipmentSlot slot
                : net.minecraft.world.entity.EquipmentSlot.values()) {
                net.minecraft.nbt.ListTag list = slot.m_20743_()
                    == net.minecraft.world.entity.EquipmentSlot.Type.HAND ? hands : armor;
                if (slot.m_20749_() < list.size()) {
                    net.minecraft.world.item.ItemStack stack = net.minecraft.world.item
                        .ItemStack.m_41712_(list.m_128728_(slot.m_20749_()));
                    if (!net.minecraft.world.item.ItemStack.m_41728_(
                        living.m_6844_(slot), stack)) living.m_8061_(slot, stack);
                }
            }
            // Effects are reapplied only when the list changed. Then every active effect not in
            // the new list is removed, iterating a copy because removal alters the active set.
            // Speed and Poison active with only Speed sent: Speed is added again and Poison
            // removed.
            net.minecraft.nbt.ListTag effectTag = tag.m_128437_("ActiveEffects", 10);
            net.minecraft.nbt.Tag previous = EFFECTS.put(entity.m_19879_(),
                effectTag.m_6426_());
            if (!Objects.equals(previous, effectTag)) {
                java.util.Set<MobEffect> effects = new java.util.HashSet<>();
                for (int i = 0; i < effectTag.size(); ++i) {
                    MobEffectInstance effect = MobEffectInstance.m_19560_(
                        effectTag.m_128728_(i));
                    if (effect != null) {
                        effects.add(effect.m_19544_());
                        living.m_7292_(effect);
                    }
                }
                for (MobEffectInstance active : List.copyOf(living.m_21220_()))
                    if (!effects.contains(active.m_19544_()))
                        living.m_21195_(active.m_19544_());
            }
        }
    }

    /**
     * Keeps only the values that differ from the entity's current data, so unchanged entries are
     * not applied again.
     */
    private static List<SynchedEntityData.DataValue<?>> changedData(
        SynchedEntityData data, List<SynchedEntityData.DataValue<?>> values) {
        List<SynchedEntityData.DataValue<?>> changed = new ArrayList<>();
        for (SynchedEntityData.DataValue<?> value : values)
            if (!sameData(data, value)) changed.add(value);
        return changed;
    }

    /**
     * Item stacks are compared with ItemStack.m_41728_ and everything else with Objects.equals. A
     * lookup that throws counts as different, so the value gets applied.
     */
    private static <T> boolean sameData(SynchedEntityData data,
        SynchedEntityData.DataValue<T> value) {
        try {
            Object current = data.m_135370_(new EntityDataAccessor<>(
                value.f_252469_(), value.f_252511_()));
            return current instanceof net.minecraft.world.item.ItemStack currentStack
                && value.f_252525_() instanceof net.minecraft.world.item.ItemStack newStack
                ? net.minecraft.world.item.ItemStack.m_41728_(currentStack, newStack)
                : Objects.equals(current, value.f_252525_());
        } catch (RuntimeException ignore) { return false; }
    }

    /**
     * Back to the default orbit with no pan.
     */
    public static void resetCamera() {
        cameraYaw = 25F; cameraPitch = 18F; cameraZoom = 1F; cameraPanX = cameraPanY = 0D;
    }

    /**
     * Hit area is the view minus the 18-pixel top strip and the 44-pixel bottom strip, the same
     * region draw clips to; with viewY 100 and height 200, y must lie in [118, 256).
     */
    private static boolean insideView(double mouseX, double mouseY) {
        return mouseX >= viewX && mouseX < viewX + viewWidth
            && mouseY >= viewY + 18 && mouseY < viewY + viewHeight - 44;
    }

    /**
     * Buttons 0 to 2 start a drag inside the view, and returning true claims the click.
     */
    public static boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button > 2 || !insideView(mouseX, mouseY)) return false;
        dragButton = button;
        return true;
    }

    /**
     * Only the button that started the drag ends it.
     */
    public static boolean mouseReleased(int button) {
        if (dragButton != button) return false;
        dragButton = -1;
        return true;
    }

    /**
     * Left drag rotates: 0.7 degrees of yaw and 0.5 of pitch per pixel, pitch clamped to ±75, so
     * 70 plus a 20-pixel drag gives 75. Yaw wraps with %, which keeps the sign. Buttons 1 and 2
     * pan, clamped to the view size.
     */
    public static boolean mouseDragged(int button, double deltaX, double deltaY) {
        if (dragButton != button) return false;
        if (button == 0) {
            cameraYaw = (cameraYaw + (float) deltaX * 0.7F) % 360F;
            cameraPitch = Math.max(-75F, Math.min(75F, cameraPitch + (float) deltaY * 0.5F));
        } else {
            cameraPanX = Math.max(-viewWidth, Math.min(viewWidth, cameraPanX + deltaX));
            cameraPanY = Math.max(-viewHeight, Math.min(viewHeight, cameraPanY + deltaY));
        }
        return true;
    }

    /**
     * Each wheel step scales zoom by 1.15, clamped to [0.25, 4]; two steps from 1 give 1.3225.
     */
    public static boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (!insideView(mouseX, mouseY)) return false;
        cameraZoom = Math.max(0.25F, Math.min(4F, cameraZoom * (float) Math.pow(1.15D, amount)));
        return true;
    }

    /**
     * Uses the client's m_91296_ value as partial tick.
     */
    public static void draw(net.minecraft.client.gui.GuiGraphics g,
        int x, int y, int width, int height) {
        draw(g, x, y, width, height, Minecraft.m_91087_().m_91296_());
    }

    /**
     * Draws with the header.
     */
    public static void draw(net.minecraft.client.gui.GuiGraphics g,
        int x, int y, int width, int height, float partialTick) {
        draw(g, x, y, width, height, partialTick, true);
    }

    /**
     * Stores the rectangle before the size check, so hit testing follows the latest layout even
     * when nothing is drawn below 20 by 30 pixels.
     */
    public static void draw(net.minecraft.client.gui.GuiGraphics g,
        int x, int y, int width, int height, float partialTick, boolean header) {
        viewX = x; viewY = y; viewWidth = width; viewHeight = height;
        if (width < 20 || height < 30) return;
        Minecraft client = Minecraft.m_91087_();
        g.m_280509_(x, y, x + width, y + height, 0xFF171D25);
        if (header) {
            g.m_280488_(client.f_91062_,
                client.f_91062_.m_92834_("Drag: rotate | Right drag: pan | Wheel: zoom", width - 10), x + 5, y + 5, 0xFFD6DCE5);
            // Lists living bodies with a role other than empty or Helper: health over stored
            // maximum, plus up to two effects. Amplifier 0 shows as 1, and 130 ticks show as 6.5s.
            List<String> roles = new ArrayList<>();
            for (Entity entity : BODIES.values()) {
                if (!(entity instanceof LivingEntity living)) continue;
                String role = living.getPersistentData().m_128461_("PreviewRole");
                if (role.isEmpty() || role.equals("Helper")) continue;
                String effects = living.m_21220_().stream().map(effect ->
                    effect.m_19544_().m_19482_().getString() + " "
                        + (effect.m_19564_() + 1) + " ("
                        + (effect.m_267577_() ? "infinite"
                            : String.format(Locale.ROOT, "%.1fs", effect.m_19557_() / 20D))
                        + ")")
                    .limit(2L).collect(Collectors.joining(", "));
                roles.add(role + " " + String.format(Locale.ROOT, "%.1f/%.1f",
                    living.m_21223_(), living.getPersistentData()
                        .m_128457_("PreviewMaxHealth"))
                    + (effects.isEmpty() ? "" : " [" + effects + "]"));
            }
            g.m_280488_(client.f_91062_, client.f_91062_.m_92834_(String.join(" | ", roles), width - 10), x + 5, y + height - 40, 0xFFD6DCE5);
            int textY = y + height - 26;
            // The message wraps to the panel width, at least 10 pixels, and only its first two
            // lines are drawn.
            List<FormattedCharSequence> lines = client.f_91062_.m_92923_(
                Component.m_237113_(message), Math.max(10, width - 10));
            for (int index = 0; index < Math.min(2, lines.size()); ++index)
                g.m_280648_(client.f_91062_, lines.get(index), x + 5, textY + index * 10, 0xFFD6DCE5);
        }
        // The scene needs a preview, a live level and the dispatcher's f_114358_ value, which is
        // also restored at the end.
        if (scene == null || client.f_91073_ == null || client.m_91290_().f_114358_ == null)
            return;

        // Clips to the same region insideView accepts.
        g.m_280588_(x, y + 18, x + width, y + height - 44);
        // Fits the camera: extents start at ±3 horizontally and -1 to 3 vertically, so a small
        // scene keeps a minimum frame, then grow to every corner of each living body's box as
        // projected with the current yaw and pitch. minX and maxX track world x for culling
        // blocks.
        double minX = scene.origin().m_123341_() - 3D, maxX = scene.origin().m_123341_() + 3D;
        double minScreenX = -3D, maxScreenX = 3D, minScreenY = -1D, maxScreenY = 3D;
        double yaw = Math.toRadians(cameraYaw), pitch = Math.toRadians(cameraPitch);
        double rotateSin = Math.sin(yaw), rotateCos = Math.cos(yaw);
        double pitchSin = Math.sin(pitch), pitchCos = Math.cos(pitch);
        for (Entity entity : BODIES.values())
            if (entity instanceof LivingEntity) {
                net.minecraft.world.phys.AABB box = entity.m_20191_();
                minX = Math.min(minX, box.f_82288_); maxX = Math.max(maxX, box.f_82291_);
                for (double cornerX : new double[] { box.f_82288_, box.f_82291_ })
                    for (double cornerY : new double[] { box.f_82289_, box.f_82292_ })
                        for (double cornerZ : new double[] { box.f_82290_, box.f_82293_}) {
                            double dx = cornerX - scene.origin().m_123341_();
                            double dy = cornerY - scene.origin().m_123342_();
                            double dz = cornerZ - scene.origin().m_123343_();
                            // Yaw turns the offset around the vertical axis; pitch then mixes
                            // height with depth. At yaw 0 and pitch 0 this reduces to screenX = dx
                            // and screenY = dy.
                            double screenX = dx * rotateCos + dz * rotateSin;
                            double screenY = dy * pitchCos - (-dx * rotateSin + dz * rotateCos) * pitchSin;
                            minScreenX = Math.min(minScreenX, screenX); maxScreenX = Math.max(maxScreenX, screenX);
                            minScreenY = Math.min(minScreenY, screenY); maxScreenY = Math.max(maxScreenY, screenY);
                        }
            }
        double padding = 1.15D;
        // Fits width minus 12 and height minus 72 with 15% padding, denominators floored at 12 and
        // 6, scale at least 2, then zoom. A 300 by 200 view with default extents gives min(288/12,
        // 128/6) = 21.33.
        float scale = (float) Math.max(2D, Math.min((width - 12D) / Math.max(12D, (maxScreenX - minScreenX) * padding),
            (height - 72D) / Math.max(6D, (maxScreenY - minScreenY) * padding))) * cameraZoom;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // Centres the projected extents in the area above the bottom strip, offset by pan; y adds
        // because the next scale flips the vertical axis.
        pose.m_85837_(x + width / 2D + cameraPanX - (minScreenX + maxScreenX) * 0.5D * scale,
            y + (height - 26) / 2D + cameraPanY + (minScreenY + maxScreenY) * 0.5D * scale, 180D);
        // Negative y scale makes world up point up on screen, where GUI y grows downward.
        pose.m_85841_(scale, -scale, scale);
        // Pitch, then yaw, then moving the origin to zero makes the view orbit the scene origin.
        pose.m_252781_(Axis.f_252529_.m_252977_(cameraPitch));
        pose.m_252781_(Axis.f_252436_.m_252977_(cameraYaw));
        pose.m_252880_(-scene.origin().m_123341_(),
            -scene.origin().m_123342_(), -scene.origin().m_123343_());
        var dispatcher = client.m_91290_();
        // The dispatcher is pointed at the preview level and camera for this draw; the finally
        // block restores the live level, the previous camera and its orientation.
        var old = dispatcher.f_114358_;
        dispatcher.m_114408_(scene, old, null);
        dispatcher.m_252923_(new org.joml.Quaternionf()
            .rotationX((float) Math.toRadians(cameraPitch))
            .rotateY((float) Math.toRadians(cameraYaw))
            .conjugate().rotateY((float) Math.PI));
        dispatcher.m_114468_(false);
        // Blocks below origin height are culled when outside the bodies' x range by more than 3 or
        // more than 5 from origin z; with origin z 10, such a block at z 16 is skipped. Blocks at
        // or above origin height always draw.
        double minimumX = minX - 3D, maximumX = maxX + 3D;
        try {
            scene.inside(() -> {
                for (Map.Entry<BlockPos, net.minecraft.world.level.block.state.BlockState>
                    block : scene.blocks().entrySet()) {
                    BlockPos at = block.getKey();
                    if (at.m_123342_() < scene.origin().m_123342_() && (at.m_123341_()
                        < minimumX || at.m_123341_() > maximumX
                        || Math.abs(at.m_123343_() - scene.origin().m_123343_()) > 5)) continue;
                    pose.m_85836_(); pose.m_252880_(at.m_123341_(), at.m_123342_(), at.m_123343_());
                    client.m_91289_().m_110912_(block.getValue(), pose,
                        client.m_91269_().m_110104_(), 0x00F000F0,
                        net.minecraft.client.renderer.texture.OverlayTexture.f_118083_);
                    pose.m_85849_();
                }
                for (Entity entity : BODIES.values()) {
                    try {
                        PreviewActorMotion motion = MOTIONS.get(entity.m_19879_());
                        // Paused draws use fraction 1; bodies with motion data use its fraction
                        // and interpolated position, others the partial tick and current position.
                        float frameTick = paused ? 1F : motion == null
                            ? partialTick : motion.renderFraction();
                        net.minecraft.world.phys.Vec3 renderPosition = motion == null
                            ? entity.m_20182_() : motion.position(frameTick);
                        RenderingEntityTracker.runWithOptimizationSuppressed(() ->
                            dispatcher.m_114384_(entity, renderPosition.f_82479_, renderPosition.f_82480_,
                                renderPosition.f_82481_, net.minecraft.util.Mth.m_14189_(frameTick,
                                    entity.f_19859_, entity.m_146908_()), frameTick, pose,
                                client.m_91269_().m_110104_(), 0x00F000F0));
                    } catch (RuntimeException | LinkageError incompatible) {
                        // Skip bodies whose renderer fails in the preview world.
                        message = "Some preview renderers are unavailable.";
                    }
                }
                // m_109911_ runs once on the shared buffer source after every body has been
                // submitted and before particles are drawn.
                client.m_91269_().m_110104_().m_109911_();
                // Particles get the camera rotation without the extra half turn given to the
                // dispatcher.
                MagePreviewParticles.draw(pose,
                    new org.joml.Quaternionf().rotationX((float) Math.toRadians(cameraPitch))
                        .rotateY((float) Math.toRadians(cameraYaw)).conjugate(), partialTick);
            });
        } finally {
            // Runs even when drawing throws, so the live level's rendering settings, the pose
            // stack and the clip region are always restored.
            dispatcher.m_114468_(true); dispatcher.m_114408_(client.f_91073_, old, client.f_91076_);
            dispatcher.m_252923_(old.m_253121_()); pose.m_85849_(); g.m_280618_();
        }
    }
}
