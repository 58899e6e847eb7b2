/*
 * Sends a server-to-client snapshot of a carrier mob's state: its dimension, entity id, UUID,
 * whether it is autonomous, and an optional unload point. publish pushes a fresh snapshot to every
 * player tracking the mob. tracking sends one to a server player as soon as it starts tracking an
 * army carrier or a supported siege transport, so a new observer gets state without waiting for
 * the next publish. On the client, the decoder checks each packet, and the handler passes it to
 * CarrierState on the main thread.
 */
package com.garmera.hywrecruitmentmanager.mounts.network;

import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.client.CarrierState;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;

import java.io.Serializable;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class CarrierStateNetwork {
    /**
     * Client and server both accept only version "1", so a peer using any other protocol string is
     * refused on this channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hyw_recruitment_manager", "carrier_state"),
            () -> "1", version -> "1".equals(version), version -> "1".equals(version));

    private CarrierStateNetwork() {
    }

    public static void register() {
        CHANNEL.messageBuilder(Snapshot.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((snapshot, buffer) -> {
                    // Field order here must match the decoder: dimension, id, UUID, autonomy flag,
                    // then a presence flag, followed by three coordinates only when an unload
                    // point exists.
                    buffer.m_130085_(snapshot.dimension).m_130130_(snapshot.id).m_130077_(snapshot.uuid);
                    buffer.writeBoolean(snapshot.autonomous);
                    buffer.writeBoolean(snapshot.unload != null);
                    if (snapshot.unload != null) {
                        buffer.writeDouble(snapshot.unload.f_82479_);
                        buffer.writeDouble(snapshot.unload.f_82480_);
                        buffer.writeDouble(snapshot.unload.f_82481_);
                    }
                })
                .decoder(buffer -> {
                    // Java evaluates constructor arguments left to right, which keeps these reads
                    // in wire order. The presence boolean decides whether three doubles follow or
                    // unload stays null.
                    var snapshot = new Snapshot(buffer.m_130281_(), buffer.m_130242_(), buffer.m_130259_(), buffer.readBoolean(),
                            buffer.readBoolean() ? new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()) : null);
                    // Reject negative ids, trailing bytes and non-finite unload points
                    if (snapshot.id < 0 || buffer.isReadable() || snapshot.unload != null
                            && (!Double.isFinite(snapshot.unload.f_82479_) || !Double.isFinite(snapshot.unload.f_82480_)
                            || !Double.isFinite(snapshot.unload.f_82481_))) {
                        throw new IllegalArgumentException("Invalid carrier state");
                    }
                    return snapshot;
                })
                .consumerMainThread((snapshot, context) -> DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> {
                    var delivery = new Delivery(snapshot);
                    return (DistExecutor.SafeRunnable & Serializable) delivery::run;
                }))
                .add();
    }

    public static void publish(Mob carrier) {
        // Sends only when the mob's level has f_46443_ false. The targets are the players tracking
        // this carrier, not the whole server.
        if (!carrier.m_9236_().f_46443_)
            CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> carrier), snapshot(carrier));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Only mobs that are army carriers or supported siege transports get an initial snapshot;
        // any other tracked mob produces no packet.
        if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof Mob carrier
                && (MountService.isArmyCarrier(carrier) || CustomSiegeTransport.supports(carrier)))
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), snapshot(carrier));
    }

    private static Snapshot snapshot(Mob carrier) {
        // The unload point is whatever CustomSiegeTransport.destination returns. A null there is
        // encoded as an absent flag with no coordinates.
        return new Snapshot(carrier.m_9236_().m_46472_().m_135782_(), carrier.m_19879_(), carrier.m_20148_(),
                MountService.soldierAutonomous(carrier), CustomSiegeTransport.destination(carrier));
    }

    public record Snapshot(ResourceLocation dimension, int id, UUID uuid, boolean autonomous, Vec3 unload) {
    }

    private record Delivery(Snapshot snapshot) {
        private void run() {
            CarrierState.accept(snapshot);
        }
    }
}
