/*
 * Carries the server's preset map, preset id to attributes JSON text, to one client in a single
 * play-to-client packet, and on the client hands the decoded map to BetterCombatPresets.client on
 * the main thread. register sets up the channel message once, and send relies on it having run.
 * The decoder bounds the entry count, each string's length and the summed JSON length, so an
 * oversized packet fails with a DecoderException before a large map is built.
 */
package com.garmera.hywrecruitmentmanager.combat.compat;

import java.util.LinkedHashMap;
import java.util.Map;

import io.netty.handler.codec.DecoderException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Sends the server's Better Combat preset catalogue (preset id to attributes JSON) to each client. */
public final class BetterCombatPresetNetwork {
    /**
     * Packet limits: the number of entries, the characters in one JSON string, and the JSON
     * characters summed over the whole packet. At the full 32,768 characters each, 4096 entries
     * would come to far more than MAX_TOTAL, so on large catalogues the total is the bound that
     * applies.
     */
    static final int MAX_ENTRIES = 4096, MAX_ENTRY = 32_768, MAX_TOTAL = 1_800_000;
    /**
     * Both peers accept only protocol version "1"; a peer reporting any other version is refused.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hyw_recruitment_manager", "better_combat_presets"), () -> "1",
            version -> "1".equals(version), version -> "1".equals(version));
    private static boolean registered;

    private BetterCombatPresetNetwork() {
    }

    private record Catalog(Map<String, String> presets) {}

    public static void register() {
        // The flag makes repeated calls harmless, so message id 0 is added to the channel only
        // once.
        if (registered) return;
        registered = true;
        CHANNEL.messageBuilder(Catalog.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    buffer.m_130130_(packet.presets().size());
                    packet.presets().forEach((id, json) -> {
                        buffer.m_130072_(id, 256);
                        buffer.m_130072_(json, MAX_ENTRY);
                    });
                })
                .decoder(buffer -> {
                    // The count arrives as a VarInt and is checked before any entry is read, so a
                    // negative or huge count fails at once.
                    int count = buffer.m_130242_(), total = 0;
                    if (count < 0 || count > MAX_ENTRIES) throw new DecoderException("Too many Better Combat presets");
                    Map<String, String> presets = new LinkedHashMap<>();
                    for (int i = 0; i < count; i++) {
                        String id = buffer.m_130136_(256), json = buffer.m_130136_(MAX_ENTRY);
                        // The running total counts JSON characters only, and the check uses >.
                        // Sixty entries of 30,000 characters reach exactly 1,800,000 and pass,
                        // while a 61st entry throws.
                        if ((total += json.length()) > MAX_TOTAL)
                            throw new DecoderException("Better Combat presets too large");
                        // Keeps the sender's order; a repeated id replaces the earlier JSON.
                        presets.put(id, json);
                    }
                    return new Catalog(presets);
                })
                .consumerMainThread((packet, context) -> BetterCombatPresets.client(packet.presets()))
                .add();
    }

    public static void send(ServerPlayer player, Map<String, String> presets) {
        // Fake players have no client, so nothing is sent to them.
        if (!(player instanceof FakePlayer))
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Catalog(presets));
    }
}
