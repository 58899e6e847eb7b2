/*
 * Sends a client request to the server, which hands every selected mob to
 * CustomSiegeTransport.command along with an optional point. register must run before send or any
 * incoming request can work. The server never trusts a list of entities from the client: it
 * re-reads the player's own selection and acts only if the dimension and revision still match what
 * the client saw.
 */
package com.garmera.hywrecruitmentmanager.mounts.siege;

import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class TransportNetwork {
    /**
     * dimension and revision identify the selection the client acted on; point may be null and is
     * written behind a presence flag.
     */
    public record Request(ResourceLocation dimension, long revision, Vec3 point) {
    }
    /**
     * Both sides must report protocol version "1"; each acceptance predicate rejects any other
     * string.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hyw_recruitment_manager", "transport"),
            () -> "1", version -> "1".equals(version), version -> "1".equals(version));

    private TransportNetwork() { }

    public static void register() {
        CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder((request, buffer) -> {
                    buffer.m_130085_(request.dimension());
                    buffer.m_130103_(request.revision());
                    buffer.writeBoolean(request.point() != null);
                    if (request.point() != null) {
                        buffer.writeDouble(request.point().f_82479_);
                        buffer.writeDouble(request.point().f_82480_);
                        buffer.writeDouble(request.point().f_82481_);
                    }
                })
                .decoder(buffer -> new Request(
                        buffer.m_130281_(), buffer.m_130258_(),
                        buffer.readBoolean() ? new Vec3(buffer.readDouble(),
                                buffer.readDouble(), buffer.readDouble()) : null))
                .consumerMainThread((request, context) -> {
                    ServerPlayer player = ((NetworkEvent.Context) context.get()).getSender();
                    // Requests from an absent, dead or otherwise unavailable player are dropped
                    // without a reply.
                    if (player == null || !player.m_6084_() || player.m_5833_()) return;
                    SelectionSnapshot selected = SelectionService.snapshot(player);
                    // A changed dimension or revision means the client's view of the selection is
                    // stale, so nothing is commanded.
                    if (!selected.dimension().equals(request.dimension())
                            || selected.state().revision() != request.revision()) return;
                    // Any NaN or infinite coordinate rejects the whole request, while a null point
                    // passes through unchanged.
                    if (request.point() != null && (!Double.isFinite(request.point().f_82479_)
                            || !Double.isFinite(request.point().f_82480_)
                            || !Double.isFinite(request.point().f_82481_))) return;
                    // Ids are looked up in the player's current level; ids that no longer resolve
                    // or that are not mobs are skipped.
                    for (UUID id : selected.state().selected()) {
                        Entity entity = player.m_284548_().m_8791_(id);
                        if (entity instanceof Mob mob) CustomSiegeTransport.command(player, mob, request.point());
                    }
                }).add();
    }

    public static void send(Request request) { CHANNEL.sendToServer(request); }
}
