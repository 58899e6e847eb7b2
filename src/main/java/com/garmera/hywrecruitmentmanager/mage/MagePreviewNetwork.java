/*
 * Defines the mage preview channel's packets and the helpers that send them. Client-side calls
 * turn an EntitySpec or scene options into JSON with TemplateCodec.GSON and send one request
 * record to the server. The channel hands each request to its matching MagePreviewService method
 * on the main thread. The server streams Frame packets to a single player and Cast packets to
 * every client tracking a mob; on the client these reach MagePreviewClient and MageCastAnimations.
 * register must run before any packet is sent or received.
 */
package com.garmera.hywrecruitmentmanager.mage;

import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.mage.client.MageCastAnimations;
import com.garmera.hywrecruitmentmanager.mage.client.MagePreviewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class MagePreviewNetwork {
    /**
     * Request serves both to start and, with an empty JSON string, to stop, and both cases arrive
     * at MagePreviewService.request.
     */
    public record Request(UUID token, String json) {}
    public record FeatureRequest(UUID token, String json) {}
    public record SkillRequest(UUID token, String json) {}
    public record ProjectileRequest(UUID token, String json, boolean blockTarget) {}
    public record SceneRequest(UUID token, String json, int kind, boolean blockTarget, double distance) {}
    public record SceneOptions(UUID token, String json) {}
    public record BattleRequest(UUID token, String json, String options) {}
    public record Pause(UUID token, boolean paused) {}
    /**
     * One entity in a frame: a numeric id, a type string with a 160 limit, an NBT tag and a byte
     * payload read back with a 16384 limit.
     */
    public record Body(int id, String type, CompoundTag tag, byte[] data) {}
    /**
     * Carries both the numeric entity id and the UUID, because the client only animates when both
     * match the same mob.
     */
    public record Cast(int entity, UUID uuid, String spell, int phase) {}
    public record Sound(String id, SoundSource source, float volume, float pitch) {}
    /**
     * The shorter constructors fill particles and sounds with empty lists and set tick to -1,
     * which marks a frame built without a tick.
     */
    public record Frame(UUID token, String message, List<Body> bodies,
            List<byte[]> particles, List<Sound> sounds, long tick) {
        public Frame(UUID token, String message, List<Body> bodies) {
            this(token, message, bodies, List.of(), List.of(), -1L);
        }

        public Frame(UUID token, String message, List<Body> bodies, List<byte[]> particles) {
            this(token, message, bodies, particles, List.of(), -1L);
        }

        public Frame(UUID token, String message, List<Body> bodies,
                List<byte[]> particles, List<Sound> sounds) {
            this(token, message, bodies, particles, sounds, -1L);
        }
    }

    /**
     * Both sides must report the version string "10", or the channel refuses the connection; the
     * three literals have to change together whenever a packet layout changes.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hyw_recruitment_manager", "mage_preview"),
            () -> "10",
            version -> "10".equals(version),
            version -> "10".equals(version));
    /**
     * Keeps register from adding the same messages twice, and lets cast skip sending before any
     * Cast message exists.
     */
    private static boolean registered;

    public static void register() {
        if (registered) return;
        registered = true;
        // Discriminators 0 to 9 must stay unique and match on both sides. Each encoder writes its
        // fields in exactly the order its decoder reads them, so reordering one without the other
        // shifts every following field.
        CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder((p, b) -> { b.m_130077_(p.token()); b.m_130072_(p.json(), 65536); })
                .decoder(b -> new Request(b.m_130259_(), b.m_130136_(65536)))
                .consumerMainThread((p, c) -> MagePreviewService.request(c.get().getSender(), p)).add();
        // The frame layout is token, message (limit 256), tick, then three counted lists: bodies,
        // particle payloads and sounds.
        CHANNEL.messageBuilder(Frame.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((p, b) -> {
                    b.m_130077_(p.token()); b.m_130072_(p.message(), 256);
                    b.writeLong(p.tick());
                    b.m_130130_(p.bodies().size());
                    for (Body e : p.bodies()) { b.m_130130_(e.id()); b.m_130072_(e.type(), 160);
                        b.m_130079_(e.tag()); b.m_130087_(e.data()); }
                    b.m_130130_(p.particles().size());
                    for (byte[] packet : p.particles()) b.m_130087_(packet);
                    b.m_130130_(p.sounds().size());
                    for (Sound sound : p.sounds()) {
                        b.m_130072_(sound.id(), 160);
                        b.m_130068_(sound.source());
                        b.writeFloat(sound.volume());
                        b.writeFloat(sound.pitch());
                    }
                })
                .decoder(b -> {
                    UUID token = b.m_130259_(); String message = b.m_130136_(256);
                    long tick = b.readLong();
                    int count = b.m_130242_();
                    // The decoder throws if there are more than 128 bodies, 64 particle payloads
                    // or 64 sounds, while the encoder writes whatever counts it is given, so
                    // senders must keep frames within these limits.
                    if (count < 0 || count > 128) throw new IllegalArgumentException("Invalid preview body count");
                    ArrayList<Body> bodies = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        bodies.add(new Body(b.m_130242_(), b.m_130136_(160), b.m_130260_(),
                                b.m_130101_(16384))); }
                    int particleCount = b.m_130242_();
                    if (particleCount < 0 || particleCount > 64) throw new IllegalArgumentException("Invalid particle count");
                    ArrayList<byte[]> particles = new ArrayList<>();
                    for (int i = 0; i < particleCount; i++) particles.add(b.m_130101_(4096));
                    int soundCount = b.m_130242_();
                    if (soundCount < 0 || soundCount > 64) throw new IllegalArgumentException("Invalid preview sound count");
                    ArrayList<Sound> sounds = new ArrayList<>();
                    for (int i = 0; i < soundCount; i++) {
                        sounds.add(new Sound(b.m_130136_(160), b.m_130066_(SoundSource.class),
                                b.readFloat(), b.readFloat()));
                    }
                    // The decoded lists are copied into unmodifiable lists before the frame is
                    // built.
                    return new Frame(token, message, List.copyOf(bodies), List.copyOf(particles), List.copyOf(sounds), tick);
                })
                .consumerMainThread((p, c) -> DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> new Delivery(p)::run)).add();
        // Server-to-client cast phase: the entity id, UUID, spell (limit 160) and phase are
        // written in that order.
        CHANNEL.messageBuilder(Cast.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((p, b) -> { b.m_130130_(p.entity()); b.m_130077_(p.uuid()); b.m_130072_(p.spell(), 160);
                    b.m_130130_(p.phase()); })
                .decoder(b -> new Cast(b.m_130242_(), b.m_130259_(), b.m_130136_(160), b.m_130242_()))
                .consumerMainThread((p, c) -> DistExecutor.safeRunWhenOn(
                        Dist.CLIENT, () -> new CastDelivery(p)::run)).add();
        CHANNEL.messageBuilder(ProjectileRequest.class, 3, NetworkDirection.PLAY_TO_SERVER)
                .encoder((p, b) -> { b.m_130077_(p.token()); b.m_130072_(p.json(), 65536); b.writeBoolean(p.blockTarget()); })
                .decoder(b -> new ProjectileRequest(b.m_130259_(), b.m_130136_(65536), b.readBoolean()))
                .consumerMainThread((p, c) -> MagePreviewService.requestProjectile(c.get().getSender(), p)).add();
        CHANNEL.messageBuilder(FeatureRequest.class, 4, NetworkDirection.PLAY_TO_SERVER)
                .encoder((p, b) -> { b.m_130077_(p.token()); b.m_130072_(p.json(), 65536); })
                .decoder(b -> new FeatureRequest(b.m_130259_(), b.m_130136_(65536)))
                .consumerMainThread((p, c) -> MagePreviewService.requestFeature(c.get().getSender(), p)).add();
        CHANNEL.messageBuilder(SkillRequest.class, 5, NetworkDirection.PLAY_TO_SERVER)
                .encoder((p, b) -> { b.m_130077_(p.token()); b.m_130072_(p.json(), 65536); })
                .decoder(b -> new SkillRequest(b.m_130259_(), b.m_130136_(65536)))
                .consumerMainThread((p, c) -> MagePreviewService.requestSkill(c.get().getSender(), p)).add();
        // SceneRequest puts a kind, a block-target flag and a distance after the JSON, and the
        // decoder reads them back in the same order.
        CHANNEL.messageBuilder(SceneRequest.class, 6, NetworkDirection.PLAY_TO_SERVER)
                .encoder((p, b) -> { b.m_130077_(p.token()); b.m_130072_(p.json(), 65536); b.m_130130_(p.kind());
                    b.writeBoolean(p.blockTarget()); b.writeDouble(p.distance()); })
                .decoder(b -> new SceneRequest(b.m_130259_(), b.m_130136_(65536), b.m_130242_(),
                        b.readBoolean(), b.readDouble()))
                .consumerMainThread((p, c) -> MagePreviewService.requestScene(c.get().getSender(), p)).add();
        // Scene options get a 16384 limit instead of the 65536 used for specs; BattleRequest
        // carries one string of each size.
        CHANNEL.messageBuilder(SceneOptions.class, 7, NetworkDirection.PLAY_TO_SERVER)
                .encoder((p, b) -> { b.m_130077_(p.token()); b.m_130072_(p.json(), 16384); })
                .decoder(b -> new SceneOptions(b.m_130259_(), b.m_130136_(16384)))
                .consumerMainThread((p, c) -> MagePreviewService.options(c.get().getSender(), p)).add();
        CHANNEL.messageBuilder(BattleRequest.class, 8, NetworkDirection.PLAY_TO_SERVER)
                .encoder((p, b) -> { b.m_130077_(p.token()); b.m_130072_(p.json(), 65536); b.m_130072_(p.options(), 16384); })
                .decoder(b -> new BattleRequest(b.m_130259_(), b.m_130136_(65536), b.m_130136_(16384)))
                .consumerMainThread((p, c) -> MagePreviewService.requestBattle(c.get().getSender(), p)).add();
        CHANNEL.messageBuilder(Pause.class, 9, NetworkDirection.PLAY_TO_SERVER)
                .encoder((p, b) -> { b.m_130077_(p.token()); b.writeBoolean(p.paused()); })
                .decoder(b -> new Pause(b.m_130259_(), b.readBoolean()))
                .consumerMainThread((p, c) -> MagePreviewService.pause(c.get().getSender(), p)).add();
    }

    /**
     * Sends the spec and the options as two separate JSON strings, so the options must fit the
     * 16384 limit.
     */
    public static void battle(UUID token, EntitySpec spec, PreviewSceneOptions options) {
        CHANNEL.sendToServer(new BattleRequest(token, TemplateCodec.GSON.toJson(spec),
                TemplateCodec.GSON.toJson(options)));
    }

    public static void pause(UUID token, boolean paused) {
        CHANNEL.sendToServer(new Pause(token, paused));
    }

    public static void options(UUID token, PreviewSceneOptions options) {
        CHANNEL.sendToServer(new SceneOptions(token, TemplateCodec.GSON.toJson(options)));
    }

    public static void scene(UUID token, EntitySpec spec, int kind, boolean blockTarget, double distance) {
        CHANNEL.sendToServer(new SceneRequest(token, TemplateCodec.GSON.toJson(spec), kind, blockTarget, distance));
    }

    public static void startSkill(UUID token, EntitySpec spec) {
        CHANNEL.sendToServer(new SkillRequest(token, TemplateCodec.GSON.toJson(spec)));
    }

    public static void startFeature(UUID token, EntitySpec spec) {
        CHANNEL.sendToServer(new FeatureRequest(token, TemplateCodec.GSON.toJson(spec)));
    }

    public static void start(UUID token, EntitySpec spec) {
        CHANNEL.sendToServer(new Request(token, TemplateCodec.GSON.toJson(spec)));
    }

    public static void startProjectile(UUID token, EntitySpec spec, boolean blockTarget) {
        CHANNEL.sendToServer(new ProjectileRequest(token, TemplateCodec.GSON.toJson(spec), blockTarget));
    }

    public static void stop(UUID token) { CHANNEL.sendToServer(new Request(token, "")); }

    /**
     * Reaches a single player, unlike cast, which goes to every client tracking the mob.
     */
    public static void frame(ServerPlayer player, Frame frame) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), frame);
    }

    /** Records the cast on preview mobs, then sends the phase to tracking clients. */
    public static void cast(Mob mob, String spell, int level, int phase) {
        // Only preview mobs get these persistent-data keys. The sequence goes up by one on every
        // call, so two casts of the same spell and phase still store different values.
        if (MagePreviewService.preview(mob)) {
            CompoundTag data = mob.getPersistentData();
            data.m_128359_("HYRMPreviewSpell", spell);
            data.m_128405_("HYRMPreviewSpellLevel", level);
            data.m_128405_("HYRMPreviewCastPhase", phase);
            data.m_128356_("HYRMPreviewCastSequence", data.m_128454_("HYRMPreviewCastSequence") + 1L);
        }
        // Every call, preview mob or not, also broadcasts the phase.
        cast(mob, spell, phase);
    }

    /** Sends one cast phase to every client tracking the mob; does nothing client-side. */
    public static void cast(Mob mob, String spell, int phase) {
        // Skips sending until register has run, since the channel would have no Cast message yet.
        if (!registered || mob.m_9236_().f_46443_) return;
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> mob),
                new Cast(mob.m_19879_(), mob.m_20148_(), spell, phase));
    }

    private record CastDelivery(Cast cast) {
        /** Plays the phase on the matching client mob; phases outside 0..2 are ignored. */
        void run() {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Looks the mob up by numeric id and then requires the UUID to match, so a different
            // entity that now holds that id is not animated.
            if (level != null && level.m_6815_(cast.entity()) instanceof Mob mob
                    && mob.m_20148_().equals(cast.uuid())
                    && cast.phase() >= 0 && cast.phase() <= 2) {
                MageCastAnimations.phase(mob, cast.spell(), cast.phase());
            }
        }
    }

    private record Delivery(Frame frame) {
        /**
         * Hands the whole frame to MagePreviewClient on the client main thread.
         */
        void run() { MagePreviewClient.accept(frame); }
    }
}
