/*
 * Builds one versioned SimpleChannel that carries SeatSync packets from server to clients, and
 * offers three ways to send on it. publish broadcasts a seat snapshot to the players tracking the
 * rider, sendTracking sends one to a single observer, and remove broadcasts a clear packet whose
 * seat is null. A snapshot is built only when the rider's level is a ServerLevel and the rider,
 * its current m_20202_ vehicle and the MountedPair all agree; otherwise nothing is sent. register
 * binds the codec and the handler under message index 0, so it has to run before the first send.
 */
package com.garmera.hywrecruitmentmanager.mounts.network;

import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats;
import com.garmera.hywrecruitmentmanager.mounts.data.MountedPair;

import java.io.Serializable;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Server-to-client channel for mounted seat positions. */
public final class MountSeatNetwork {
  private static final String PROTOCOL = "1";

  /**
   * Both acceptance predicates are PROTOCOL::equals, so a client or server is accepted only when
   * it reports exactly this version string.
   */
  private static final SimpleChannel CHANNEL =
      NetworkRegistry.newSimpleChannel(
          new ResourceLocation("hyw_recruitment_manager", "mount_seats"),
          () -> PROTOCOL,
          PROTOCOL::equals,
          PROTOCOL::equals);

  private MountSeatNetwork() {}

  public static void register() {
    // Index 0 is the only message on this channel, and consumerMainThread queues each decoded
    // packet for deliver on the main thread rather than the network thread.
    CHANNEL
        .messageBuilder(SeatSync.class, 0, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(SeatPackets::encode)
        .decoder(SeatPackets::decode)
        .consumerMainThread(MountSeatNetwork::deliver)
        .add();
  }

  /** Sends the rider's current seat to every player tracking it. */
  public static void publish(Mob rider, MountedPair pair) {
    SeatSync packet = snapshot(rider, pair);
    // A null snapshot means the rider, its vehicle and the pair disagree, so no seat is sent.
    if (packet != null) {
      CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> rider), packet);
    }
  }

  /** Tells tracking players that the rider left the given mount. */
  public static void remove(Mob rider, UUID previousMountId) {
    // Returns early on a non-server level, a null id, or an id equal to the rider's own m_20148_;
    // SeatSync would reject that last case because its endpoints must differ.
    if (!(rider.m_9236_() instanceof ServerLevel level)
        || previousMountId == null
        || previousMountId.equals(rider.m_20148_())) {
      return;
    }
    // The mount entity may no longer be found; -1 is then sent as its entity id, which SeatSync
    // accepts only because the seat is null.
    Entity mount = level.m_8791_(previousMountId);
    SeatSync packet =
        new SeatSync(
            level.m_46472_().m_135782_(),
            rider.m_19879_(),
            rider.m_20148_(),
            mount == null ? -1 : mount.m_19879_(),
            previousMountId,
            null);
    CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> rider), packet);
  }

  /** Sends the rider's current seat to one player that started tracking it. */
  public static void sendTracking(ServerPlayer observer, Mob rider) {
    // Fake players are skipped, as is an observer whose level is a different object from the
    // rider's.
    if (observer instanceof FakePlayer || observer.m_9236_() != rider.m_9236_()) {
      return;
    }
    MountService.binding(rider)
        .ifPresent(
            pair -> {
              SeatSync packet = snapshot(rider, pair);
              if (packet != null) {
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), packet);
              }
            });
  }

  public static void stop() {
    // The channel is static; there is nothing to release.
  }

  /**
   * Returns null unless the level is a ServerLevel, the pair's rider and mount ids match the rider
   * and its m_20202_ Mob, and mount.m_20363_(rider) is true.
   */
  private static SeatSync snapshot(Mob rider, MountedPair pair) {
    if (!(rider.m_9236_() instanceof ServerLevel level) || !pair.riderId().equals(rider.m_20148_())) {
      return null;
    }
    Entity mount = rider.m_20202_();
    if (!(mount instanceof Mob) || !pair.mountId().equals(mount.m_20148_()) || !mount.m_20363_(rider)) {
      return null;
    }
    return new SeatSync(
        level.m_46472_().m_135782_(),
        rider.m_19879_(),
        rider.m_20148_(),
        mount.m_19879_(),
        mount.m_20148_(),
        pair.seat());
  }

  private static void deliver(SeatSync packet, Supplier<NetworkEvent.Context> context) {
    // ClientMountSeats is referenced only inside the Delivery run by the SafeRunnable that
    // DistExecutor runs on Dist.CLIENT.
    DistExecutor.safeRunWhenOn(
        Dist.CLIENT,
        () -> {
          Delivery delivery = new Delivery(packet);
          return (DistExecutor.SafeRunnable & Serializable) () -> delivery.run();
        });
  }

  private record Delivery(SeatSync packet) {
    private void run() {
      ClientMountSeats.accept(packet);
    }
  }
}
