/*
 * Carries walk/run toggles over a dedicated channel whose version must be "1" on both ends. The
 * client sends a Request with a dimension, selection revision and running flag; the server applies
 * it to its current selection only when both still match, so a request built against an older
 * selection is dropped. The server sends Sync messages with a mob's entity ID, UUID and running
 * flag, to one player or to everyone tracking the mob, and the client stores the flag in the
 * matching mob's persistent data.
 */
package com.garmera.hywrecruitmentmanager.movement.network;

import com.garmera.hywrecruitmentmanager.movement.WalkRunMode;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;

import java.io.Serializable;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class WalkRunNetwork {
    /**
     * Both "1"::equals predicates accept only a peer presenting the same version string, so
     * changing the message layout means changing all three values together.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("hyw_recruitment_manager", "walk_run"),
        () -> "1",
        "1"::equals,
        "1"::equals
    );

    public static void register() {
        // Message index 0 client-to-server; index 1 below goes the other way, and indices must
        // stay unique on this channel.
        CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
            .encoder((request, buffer) -> {
                buffer.m_130085_(request.dimension());
                buffer.m_130103_(request.revision());
                buffer.writeBoolean(request.running());
            })
            .decoder(buffer -> new Request(
                buffer.m_130281_(),
                buffer.m_130258_(),
                buffer.readBoolean()
            ))
            .consumerMainThread((request, context) -> {
                ServerPlayer player = context.get().getSender();
                // With no sender there is no player whose selection could be used, so the message
                // is dropped.
                if (player == null) return;
                SelectionSnapshot snapshot = SelectionService.snapshot(player);
                // The dimension and the revision must both match the server snapshot: a request
                // carrying revision 4 after the selection moved to revision 5 does nothing.
                if (!snapshot.dimension().equals(request.dimension())
                    || snapshot.state().revision() != request.revision()) return;
                WalkRunMode.setSelected(
                    player,
                    snapshot.state().selected(),
                    request.running()
                );
            })
            .add();
        CHANNEL.messageBuilder(Sync.class, 1, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((sync, buffer) -> {
                buffer.m_130130_(sync.entityId());
                buffer.m_130077_(sync.uuid());
                buffer.writeBoolean(sync.running());
            })
            .decoder(buffer -> new Sync(
                buffer.m_130242_(),
                buffer.m_130259_(),
                buffer.readBoolean()
            ))
            .consumerMainThread((sync, context) -> DistExecutor.safeRunWhenOn(
                Dist.CLIENT,
                () -> {
                    // DistExecutor.safeRunWhenOn runs the Delivery only on the client
                    // distribution.
                    Delivery delivery = new Delivery(sync);
                    return (DistExecutor.SafeRunnable & Serializable)
                        delivery::run;
                }
            ))
            .add();
    }

    public static void send(Request request) {
        CHANNEL.sendToServer(request);
    }

    /**
     * Builds one Sync from the mob's current state; a null player broadcasts it to clients
     * tracking the mob.
     */
    public static void sync(Mob mob, ServerPlayer player) {
        Sync sync = new Sync(
            mob.m_19879_(),
            mob.m_20148_(),
            WalkRunMode.running(mob)
        );
        if (player == null) {
            CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY.with(() -> mob),
                sync
            );
        } else if (!(player instanceof FakePlayer)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), sync);
        }
    }

    private record Delivery(Sync message) {
        private void run() {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // The entity found by ID must also carry the message's UUID, so a Sync meant for a
            // different entity that now holds that ID is ignored.
            if (level != null
                && level.m_6815_(message.entityId()) instanceof Mob mob
                && mob.m_20148_().equals(message.uuid())) {
                // The flag is stored under this key on the client mob's persistent data.
                mob.getPersistentData().m_128379_(
                    "hyw_recruitment_manager:running",
                    message.running()
                );
            }
        }
    }

    public record Request(
        ResourceLocation dimension,
        long revision,
        boolean running
    ) {
    }

    public record Sync(
        int entityId,
        UUID uuid,
        boolean running
    ) {
    }
}
