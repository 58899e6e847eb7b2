/*
 * Carries the unit and faction editor protocol over one channel: clients send numbered Command
 * messages, and the server checks them and applies them to the TemplateStore. The server answers
 * with numbered Frame messages. Each store-changing command carries the revision the client last
 * saw, and that revision is passed to the store as its first argument. After a successful change
 * the server streams a full catalogue to every online player, and the sender gets a short reply
 * frame. A static per-player timestamp map throttles commands and is cleared on logout and on
 * stop.
 */
package com.garmera.hywrecruitmentmanager.editor.network;

import com.google.gson.reflect.TypeToken;
import com.garmera.hywrecruitmentmanager.editor.TemplateStore;
import com.garmera.hywrecruitmentmanager.editor.client.ClientEditor;
import com.garmera.hywrecruitmentmanager.editor.data.FactionDefinition;
import com.garmera.hywrecruitmentmanager.editor.data.NativeSource;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.data.TrashedUnit;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.recruitment.NativeTemplateCatalog;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScrollSaveSession;
import com.garmera.hywrecruitmentmanager.editor.runtime.TemplateSpawner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Server-authoritative OP UI protocol with revision checks and bounded payloads. */
public final class EditorNetwork {
    /**
     * Client and server each accept only the version string "16", so peers that report another
     * version for this channel do not match.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hyw_recruitment_manager", "editor"),
            () -> "16",
            "16"::equals,
            "16"::equals
    );
    /**
     * This is the upper length of the payload string for actions 13 and 14, the bulk trash
     * operations whose JSON key lists can be long; every other action and every frame is limited
     * to 65536.
     */
    private static final int MAX_COMMAND_PAYLOAD = 552960;
    /**
     * Maps a player UUID to the server counter value at that player's last accepted command.
     * receive reads and writes it on the main thread, and logout and stop clear it.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    private EditorNetwork() {
    }

    /**
     * Must run before any packet is sent. The ids 0 and 1 are the message discriminators for
     * commands and frames and must be the same on both sides.
     */
    public static void register() {
        CHANNEL.messageBuilder(Command.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(EditorNetwork::encodeCommand)
                .decoder(EditorNetwork::decodeCommand)
                .consumerMainThread((command, context) -> {
                    // getSender is null when the packet did not come from a server player, and
                    // such commands are dropped without a reply.
                    ServerPlayer player = context.get().getSender();
                    if (player != null) {
                        receive(player, command);
                    }
                })
                .add();
        CHANNEL.messageBuilder(Frame.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((frame, buffer) -> {
                    // Fields are written in the order the decoder reads them. json is capped at
                    // 65536 on write and on read, matching the Frame constructor check.
                    buffer.m_130130_(frame.kind);
                    buffer.writeLong(frame.revision);
                    buffer.writeBoolean(frame.flag);
                    buffer.m_130072_(frame.json, 65536);
                })
                .decoder(buffer -> new Frame(
                        buffer.m_130242_(),
                        buffer.readLong(),
                        buffer.readBoolean(),
                        buffer.m_130136_(65536)
                ))
                .consumerMainThread((frame, context) -> DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> new Delivery(frame)::run))
                .add();
    }

    /**
     * The action is written before the payload so decodeCommand can choose the string limit from
     * it: action 13 or 14 allows MAX_COMMAND_PAYLOAD, and the others allow 65536.
     */
    public static void encodeCommand(Command command, FriendlyByteBuf buffer) {
        buffer.m_130130_(command.action);
        buffer.writeLong(command.revision);
        buffer.m_130072_(command.payload, command.action >= 13 ? MAX_COMMAND_PAYLOAD : 65536);
    }

    /**
     * The Command constructor then rejects an action outside 0 to 14, a negative revision or an
     * oversized payload, so a malformed packet fails while it is being decoded.
     */
    public static Command decodeCommand(FriendlyByteBuf buffer) {
        int action = buffer.m_130242_();
        return new Command(
                action,
                buffer.readLong(),
                buffer.m_130136_(action >= 13 ? MAX_COMMAND_PAYLOAD : 65536)
        );
    }

    /**
     * Action 0 asks to open the editor; the server sends an open snapshot only to a player with OP
     * level 2.
     */
    public static void requestOpen() {
        CHANNEL.sendToServer(new Command(0, 0, ""));
    }

    /**
     * Action 4 is handled before the OP check, so any live non-spectator player can fetch a sync
     * snapshot with it.
     */
    public static void requestCatalog() {
        CHANNEL.sendToServer(new Command(4, 0, ""));
    }

    /**
     * The whole template is sent as JSON; the server rejects it unless its faction exists and
     * TemplateSpawner.validate accepts it.
     */
    public static void save(long revision, UnitTemplate template) {
        CHANNEL.sendToServer(new Command(1, revision, TemplateCodec.json(template)));
    }

    /**
     * The server opens a scroll save session and replies with a catalogue and a kind 7 frame
     * holding the offered template.
     */
    public static void snapshotScroll() {
        CHANNEL.sendToServer(new Command(9, 0, ""));
    }

    /**
     * Completes the session started by snapshotScroll, using the revision the server sent in the
     * kind 7 frame.
     */
    public static void saveScroll(long revision, ScrollSaveSession.Options options) {
        CHANNEL.sendToServer(new Command(10, revision, TemplateCodec.GSON.toJson(options)));
    }

    public static void deleteMany(long revision, List<String> keys) {
        CHANNEL.sendToServer(new Command(11, revision, TemplateCodec.GSON.toJson(keys)));
    }

    public static void restoreOriginals(long revision) {
        CHANNEL.sendToServer(new Command(12, revision, ""));
    }

    public static void delete(long revision, String key) {
        CHANNEL.sendToServer(new Command(2, revision, key));
    }

    public static void deleteNative(long revision, NativeSource source) {
        CHANNEL.sendToServer(new Command(5, revision, TemplateCodec.GSON.toJson(source)));
    }

    public static void deleteFaction(long revision, String faction) {
        CHANNEL.sendToServer(new Command(6, revision, faction));
    }

    public static void restoreTrash(long revision, String key) {
        CHANNEL.sendToServer(new Command(7, revision, key));
    }

    public static void purgeTrash(long revision, String key) {
        CHANNEL.sendToServer(new Command(8, revision, key));
    }

    /**
     * Bulk actions 13 and 14 get the larger MAX_COMMAND_PAYLOAD limit for their JSON key lists.
     */
    public static void restoreTrashMany(long revision, List<String> keys) {
        CHANNEL.sendToServer(new Command(13, revision, TemplateCodec.GSON.toJson(keys)));
    }

    public static void purgeTrashMany(long revision, List<String> keys) {
        CHANNEL.sendToServer(new Command(14, revision, TemplateCodec.GSON.toJson(keys)));
    }

    public static void saveFaction(long revision, FactionDefinition faction) {
        CHANNEL.sendToServer(new Command(3, revision, TemplateCodec.GSON.toJson(faction)));
    }

    /**
     * Runs on the server main thread for each decoded command. The order of steps is throttle,
     * liveness check, catalogue request, OP check, the edit, and then a catalogue broadcast. Any
     * RuntimeException, including errors from JSON parsing or from the store, becomes a failure
     * reply instead of propagating.
     */
    public static void receive(ServerPlayer player, Command command) {
        long now = player.f_8924_.m_129921_();
        Long last = LAST.get(player.m_20148_());
        // A command that arrives less than 2 counter units after the last accepted one is refused.
        // For example, with last at 100, a value of 101 gives 1 and is refused, while 102 is
        // accepted. The timestamp is stored before validation, so a failing command still starts
        // the wait.
        if (last != null && now - last < 2) {
            reply(player, false, "An operation is in progress. Try again shortly.");
            return;
        }
        LAST.put(player.m_20148_(), now);
        try {
            // Dead players and spectators are refused, even for a catalogue request.
            if (!player.m_6084_() || player.m_5833_()) {
                throw new IllegalArgumentException("You cannot use the editor now.");
            }
            TemplateStore store = TemplateStore.get(player.f_8924_);
            if (command.action == 4) {
                sendCatalog(player, false);
                return;
            }
            if (!player.m_20310_(2)) {
                throw new IllegalArgumentException("OP 2 permission is required to edit units and factions.");
            }
            if (command.action == 0) {
                sendCatalog(player, true);
                return;
            }
            // Action 9 only opens a session and reports back without changing the store, so it
            // returns before the broadcast below.
            if (command.action == 9) {
                UnitTemplate offer = ScrollSaveSession.open(player);
                sendCatalog(player, false);
                // The offer frame is flagged true and stamped with the current store revision,
                // which the client echoes with action 10.
                send(player, new Frame(7, store.revision(), true, TemplateCodec.json(offer)));
                return;
            }
            // Every mutating action passes the client's revision unchanged to the store along with
            // the change.
            switch (command.action) {
                case 1 -> {
                    UnitTemplate template = TemplateCodec.parse(command.payload);
                    // The faction must be one that NativeTemplateCatalog lists. It is checked
                    // before spawn validation, so the faction error is reported first.
                    if (NativeTemplateCatalog.factions(player.f_8924_).stream()
                            .noneMatch(faction -> faction.id().equals(template.faction()))) {
                        throw new IllegalArgumentException("Create the faction first.");
                    }
                    TemplateSpawner.validate(player.m_284548_(), template);
                    store.put(command.revision, template);
                }
                case 2 -> store.remove(command.revision, command.payload);
                case 3 -> store.faction(command.revision, TemplateCodec.GSON.fromJson(command.payload, FactionDefinition.class));
                case 5 -> {
                    NativeSource source = TemplateCodec.GSON.fromJson(command.payload, NativeSource.class);
                    // A native source can be deleted only while it still resolves to a base level.
                    if (NativeTemplateCatalog.baseLevel(source) == null) {
                        throw new IllegalArgumentException("Unknown HYW unit level");
                    }
                    store.removeNative(command.revision, source);
                }
                case 6 -> store.removeFaction(command.revision, command.payload);
                case 7 -> {
                    // Validate selected key before mutating store; bulk restore uses the same check.
                    TrashedUnit entry = store.trash().stream()
                            .filter(row -> row.key().equals(command.payload))
                            .findFirst()
                            .orElseThrow(() -> new IllegalArgumentException("Unknown recycle-bin entry"));
                    // A custom entry is validated as a template, and a native entry by checking
                    // that its base level still exists.
                    if (entry.template() != null) {
                        TemplateSpawner.validate(player.m_284548_(), entry.template());
                    } else if (NativeTemplateCatalog.baseLevel(entry.source()) == null) {
                        throw new IllegalArgumentException("Original HYW level no longer exists");
                    }
                    store.restoreTrash(command.revision, command.payload);
                }
                case 8 -> store.purgeTrash(command.revision, command.payload);
                case 10 -> {
                    // The session is cleared only after store.put returns, so if validation or the
                    // store throws, the session stays for a retry.
                    ScrollSaveSession.Options options = TemplateCodec.GSON.fromJson(command.payload, ScrollSaveSession.Options.class);
                    UnitTemplate template = ScrollSaveSession.save(player, options);
                    if (NativeTemplateCatalog.factions(player.f_8924_).stream()
                            .noneMatch(f -> f.id().equals(template.faction()))) {
                        throw new IllegalArgumentException("Choose an existing faction.");
                    }
                    TemplateSpawner.validate(player.m_284548_(), template);
                    store.put(command.revision, template);
                    ScrollSaveSession.clear(player.m_20148_());
                }
                case 11 -> store.removeMany(command.revision,
                        TemplateCodec.GSON.fromJson(command.payload, new TypeToken<List<String>>() {
                        }.getType()));
                case 12 -> store.restoreOriginals(command.revision);
                case 13 -> { // validate the whole selection before mutating anything
                    List<String> keys = TemplateCodec.GSON.fromJson(command.payload,
                            new TypeToken<List<String>>() {
                            }.getType());
                    // Every selected entry is checked before restoreTrashMany runs, so one invalid
                    // entry aborts the batch with nothing restored.
                    for (TrashedUnit entry : store.selectedTrash(keys)) {
                        if (entry.template() != null) {
                            TemplateSpawner.validate(player.m_284548_(), entry.template());
                        } else if (NativeTemplateCatalog.baseLevel(entry.source()) == null) {
                            throw new IllegalArgumentException("Original HYW level no longer exists");
                        }
                    }
                    store.restoreTrashMany(command.revision, keys);
                }
                case 14 -> store.purgeTrashMany(command.revision,
                        TemplateCodec.GSON.fromJson(command.payload, new TypeToken<List<String>>() {
                        }.getType()));
                default -> throw new IllegalArgumentException("Unknown operation");
            }
            // Reached only when the switch completed without an exception; this call runs before
            // the catalogue broadcast.
            player.f_8924_.m_129783_().m_8895_().m_78151_();
            // Broadcast the updated catalogue to every online player.
            for (ServerPlayer observer : player.f_8924_.m_6846_().m_11314_()) {
                sendCatalog(observer, false);
            }
            if (player instanceof FakePlayer) {
                sendCatalog(player, false);
            }
            reply(player, true, "Saved. Recruitment catalogue updated.");
        } catch (RuntimeException invalid) {
            // A null exception message falls back to "Invalid setting".
            reply(player, false, Objects.toString(invalid.getMessage(), "Invalid setting"));
        }
    }

    /**
     * Streams one snapshot as separate frames that all carry the same store revision. A kind 0
     * header comes first, with a flag telling whether the player has OP 2 and json holding "open"
     * or "sync". Then come kind 1 for each faction, kind 2 for each stored template, kind 3 for
     * each import, and kind 6 for each trash entry (OPs only). A kind 4 end marker repeats the
     * open flag. Each item goes in its own frame because Frame rejects json longer than 65536.
     */
    public static void sendCatalog(ServerPlayer player, boolean open) {
        // An open request from a non-OP sends nothing at all, not even the header.
        if (open && !player.m_20310_(2)) {
            return;
        }
        // Fake players have no connection.
        if (player instanceof FakePlayer) {
            return;
        }
        TemplateStore store = TemplateStore.get(player.f_8924_);
        long revision = store.revision();
        send(player, new Frame(0, revision, player.m_20310_(2), open ? "open" : "sync"));
        for (FactionDefinition faction : NativeTemplateCatalog.factions(player.f_8924_)) {
            send(player, new Frame(1, revision, false, TemplateCodec.GSON.toJson(faction)));
        }
        for (UnitTemplate template : store.templates()) {
            send(player, new Frame(2, revision, false, TemplateCodec.json(template)));
        }
        for (UnitTemplate template : NativeTemplateCatalog.imports(player.f_8924_)) {
            send(player, new Frame(3, revision, false, TemplateCodec.json(template)));
        }
        if (player.m_20310_(2)) {
            // Deleted HYW baseline entries carry a stable source, not a cloned template;
            // resolve their real unit id/displayName only for this OP snapshot.
            List<UnitTemplate> deletedNative = NativeTemplateCatalog.imports(player.f_8924_, true);
            for (TrashedUnit entry : store.trash()) {
                TrashedUnit preview = entry;
                if (entry.template() == null && entry.source() != null) {
                    UnitTemplate template = deletedNative.stream()
                            .filter(t -> entry.source().equals(t.source()))
                            .findFirst().orElse(null);
                    // The resolved template is attached only if it still belongs to the faction
                    // recorded in the trash entry; otherwise the entry is sent as stored.
                    if (template != null && template.faction().equals(entry.faction())) {
                        preview = new TrashedUnit(entry.key(), entry.name(), entry.faction(), template,
                                entry.source());
                    }
                }
                send(player, new Frame(6, revision, false, TemplateCodec.GSON.toJson(preview)));
            }
        }
        send(player, new Frame(4, revision, open, ""));
    }

    private static void reply(ServerPlayer player, boolean success, String text) {
        // Replies carry revision 0, and kind 5 with flag true means success. The text is cut to
        // its first 400 characters.
        send(player, new Frame(5, 0, success, text.length() > 400 ? text.substring(0, 400) : text));
    }

    private static void send(ServerPlayer player, Frame frame) {
        if (!(player instanceof FakePlayer)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), frame);
        }
    }

    /**
     * Sends a sync snapshot on login, so the client holds the current catalogue before the editor
     * is ever opened.
     */
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendCatalog(player, false);
        }
    }

    /**
     * Drops the throttle timestamp and any pending scroll session so that neither outlives the
     * connection.
     */
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST.remove(event.getEntity().m_20148_());
        ScrollSaveSession.clear(event.getEntity().m_20148_());
    }

    /**
     * Clears all per-player state held in static fields, which would otherwise persist across
     * servers run in the same process.
     */
    public static void stop() {
        LAST.clear();
        ScrollSaveSession.clearAll();
    }

    /**
     * The constructor runs both when sending and when decoding, so the same bounds apply to
     * outgoing and incoming commands.
     */
    public record Command(int action, long revision, String payload) {
        public Command {
            if (action < 0 || action > 14 || revision < 0 || payload == null
                    || payload.length() > (action >= 13 ? MAX_COMMAND_PAYLOAD
                    : 65536)) {
                throw new IllegalArgumentException("Invalid editor command");
            }
        }
    }

    /**
     * Kinds must be 0 to 7 and the revision must not be negative, which is why reply uses 0.
     */
    public record Frame(int kind, long revision, boolean flag, String json) {
        public Frame {
            if (kind < 0 || kind > 7 || revision < 0 || json == null
                    || json.length() > 65536) {
                throw new IllegalArgumentException("Invalid editor frame");
            }
        }
    }

    /**
     * The client-only call sits in its own record so DistExecutor.safeRunWhenOn can reach it
     * through a method reference, and ClientEditor is used only on the client.
     */
    private record Delivery(Frame frame) {
        private void run() {
            ClientEditor.accept(frame);
        }
    }
}
