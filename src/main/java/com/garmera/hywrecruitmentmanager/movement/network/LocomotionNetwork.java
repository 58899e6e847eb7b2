/*
 * Carries locomotion mode changes over a Forge SimpleChannel. A client sends a Request with
 * dimension, selection revision and mode, and the server checks it against the player's current
 * selection. If it matches, the server sets the mode on the driving mob of each controllable
 * selected unit. sync sends a mob's resulting mode to clients as a Sync packet, which the client
 * stores in that mob's persistent data. register must run before send or sync, since it adds both
 * message types to the channel.
 */
package com.garmera.hywrecruitmentmanager.movement.network;

import com.garmera.hywrecruitmentmanager.movement.HybridLocomotion;

import java.io.Serializable;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class LocomotionNetwork {

    /**
     * Both sides must report protocol "1"; the accept predicates reject any other version string.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("hyw_recruitment_manager", "locomotion"), () -> "1", "1"::equals, "1"::equals);

    private LocomotionNetwork() {
    }

    public static void register() {
        // Message index 0. The encoder writes dimension, revision and mode in that order, and the
        // decoder must read them back in the same order.
        CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER).encoder((request, buffer) -> {
            buffer.m_130085_(request.dimension());
            buffer.m_130103_(request.revision());
            buffer.m_130068_(request.mode());
        }).decoder(buffer -> new Request(buffer.m_130281_(), buffer.m_130258_(), buffer.m_130066_(HybridLocomotion.Mode.class))).consumerMainThread((request, context) -> {
            // With a null sender there is no player to apply the request to, so it is dropped.
            ServerPlayer player = context.get().getSender();
            if (player != null) {
                apply(player, request);
            }
        }).add();
        // Message index 1. The numeric id locates the entity on the client, and the UUID is sent
        // alongside so the client can check the id still names the same mob.
        CHANNEL.messageBuilder(Sync.class, 1, NetworkDirection.PLAY_TO_CLIENT).encoder((sync, buffer) -> {
            buffer.m_130130_(sync.id());
            buffer.m_130077_(sync.uuid());
            buffer.m_130068_(sync.mode());
        }).decoder(buffer -> new Sync(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130066_(HybridLocomotion.Mode.class))).consumerMainThread((sync, context) -> DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> {
            // The handler body is only built on the client dist, so a server never loads the
            // client classes that Delivery touches.
            var delivery = new Delivery(sync);
            return (DistExecutor.SafeRunnable & Serializable) (delivery::run);
        })).add();
    }

    public static void send(Request request) {
        CHANNEL.sendToServer(request);
    }

    /**
     * Each id from MountService.commandIds for the selected units is handled separately. A unit is
     * skipped, without ending the loop, if UnitService.resolve is empty, denies control to the
     * player's UUID, or throws IllegalArgumentException or IllegalStateException.
     */
    public static void apply(ServerPlayer player, Request request) {
        var selection = com.garmera.hywrecruitmentmanager.selection.SelectionService.snapshot(player);
        // Requests made against another dimension or an outdated selection are ignored
        if (!player.m_6084_() || !selection.dimension().equals(request.dimension()) || selection.state().revision() != request.revision()) {
            return;
        }
        for (UUID id : com.garmera.hywrecruitmentmanager.mounts.MountService.commandIds(player, selection.state().selected())) {
            if (player.m_284548_().m_8791_(id) instanceof Mob unit && unit.m_6084_()) {
                try {
                    if (com.garmera.hywrecruitmentmanager.unit.UnitService.resolve(unit).filter(value -> value.canControl(player.m_20148_())).isEmpty()) {
                        continue;
                    }
                } catch (IllegalArgumentException | IllegalStateException ignored) {
                    continue;
                }
                // The mode goes on the mob that MountService.drivingMob returns for the unit,
                // which may be a different mob from the unit itself.
                HybridLocomotion.set(com.garmera.hywrecruitmentmanager.mounts.MountService.drivingMob(unit), request.mode());
            }
        }
    }

    /**
     * A null recipient sends to every client tracking the mob. A FakePlayer recipient gets
     * nothing.
     */
    public static void sync(Mob mob, ServerPlayer recipient) {
        var packet = new Sync(mob.m_19879_(), mob.m_20148_(), HybridLocomotion.get(mob));
        if (recipient == null) {
            CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> mob), packet);
        } else if (!(recipient instanceof net.minecraftforge.common.util.FakePlayer)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), packet);
        }
    }

    private record Delivery(Sync packet) {

        private void run() {
            var level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
            // Both the numeric id and the UUID must match, so an id now used by another entity is
            // left untouched.
            if (level != null && level.m_6815_(packet.id()) instanceof Mob mob
                    && mob.m_20148_().equals(packet.uuid())) {
                // The ordinal is stored, so the stored value follows the declaration order of
                // Mode's constants.
                mob.getPersistentData().m_128405_("hyw_recruitment_manager:locomotion", packet.mode().ordinal());
            }
        }
    }

    public record Request(ResourceLocation dimension, long revision, HybridLocomotion.Mode mode) {
    }

    private record Sync(int id, UUID uuid, HybridLocomotion.Mode mode) {
    }
}
