/*
 * Keeps a player's scroll batch count in step between client and server over its own channel. The
 * client sends a requested count, and for a live non-spectator the server stores it in ScrollBatch
 * and sends the stored value back. Login sends the current count to the client, and player cloning
 * copies it to the new player object. Both message records accept only 1 to 256, so out-of-range
 * values fail on construction at either end.
 */
package com.garmera.hywrecruitmentmanager.editor.network;

import com.garmera.hywrecruitmentmanager.editor.client.ScrollCountClient;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScrollBatch;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Syncs the scroll batch count between client and server player. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class ScrollCountNetwork {
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hyw_recruitment_manager", "scroll_count"),
            () -> "1",
            "1"::equals,
            "1"::equals
    );

    private ScrollCountNetwork() {
    }

    /**
     * The decoders build the records, so an out-of-range count read from the wire throws during
     * decoding.
     */
    public static void register() {
        CHANNEL.messageBuilder(Value.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder((v, b) -> b.m_130130_(v.count))
                .decoder(b -> new Value(b.m_130242_()))
                .consumerMainThread((v, c) -> {
                    ServerPlayer p = c.get().getSender();
                    // The server echoes ScrollBatch.count after setting it, so the client shows
                    // the value the server actually holds.
                    if (p != null && p.m_6084_() && !p.m_5833_()) {
                        ScrollBatch.set(p, v.count);
                        sync(p);
                    }
                }).add();
        CHANNEL.messageBuilder(Update.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((v, b) -> b.m_130130_(v.count))
                .decoder(b -> new Update(b.m_130242_()))
                .consumerMainThread((v, c) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> ScrollCountClient.accept(v.count)))
                .add();
    }

    /**
     * Throws before anything is sent if count is outside 1 to 256.
     */
    public static void update(int count) {
        CHANNEL.sendToServer(new Value(count));
    }

    public static void sync(ServerPlayer p) {
        if (!(p instanceof FakePlayer)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new Update(ScrollBatch.count(p)));
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            sync(p);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer p
                && event.getOriginal() instanceof ServerPlayer old) {
            ScrollBatch.set(p, ScrollBatch.count(old));
        }
    }

    public record Value(int count) {
        public Value {
            if (count < 1 || count > 256) {
                throw new IllegalArgumentException("Scroll count must be 1 to 256");
            }
        }
    }

    /**
     * Reuses Value's range check by building a Value and discarding it.
     */
    public record Update(int count) {
        public Update {
            new Value(count);
        }
    }
}
