/*
 * Sets and mirrors a swimming-height setting for a player's selected units over a dedicated
 * channel, version "3" on both ends. A client Request names a dimension, selection revision,
 * height and fixed flag; the decoder rejects out-of-range values and trailing bytes, and apply
 * rechecks the range and the selection before touching any unit. For each command ID that resolves
 * to a Mob passing its checks and controllable by the player, the setting goes to the mob
 * MountService.drivingMob returns, and the changed IDs go to FormationService. Sync messages push
 * one mob's height, fixed flag and level to clients, which validate them before applying.
 */
package com.garmera.hywrecruitmentmanager.movement.network;

import com.garmera.hywrecruitmentmanager.formation.FormationService;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import io.netty.handler.codec.DecoderException;

import java.io.Serializable;
import java.util.HashSet;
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

public final class WaterDepthNetwork {
  private static final SimpleChannel CHANNEL =
      NetworkRegistry.newSimpleChannel(
          new ResourceLocation("hyw_recruitment_manager", "water_depth"),
          () -> "3",
          "3"::equals,
          "3"::equals);

  private WaterDepthNetwork() {}

  public static void register() {
    CHANNEL
        .messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
        .encoder(
            (packet, buffer) -> {
              buffer.m_130085_(packet.dimension());
              buffer.m_130103_(packet.revision());
              buffer.m_130130_(packet.height());
              buffer.writeBoolean(packet.fixed());
            })
        .decoder(
            buffer -> {
              Request packet =
                  new Request(
                      buffer.m_130281_(),
                      buffer.m_130258_(),
                      buffer.m_130242_(),
                      buffer.readBoolean());
              // Rejected in the decoder so a malformed packet never reaches the handler: height
              // must lie between WaterDepth.NORMAL and 128 inclusive, and no bytes may follow the
              // four fields.
              if (packet.revision() < 0L
                  || packet.height() < WaterDepth.NORMAL
                  || packet.height() > 128
                  || buffer.readableBytes() != 0) {
                throw new DecoderException("Invalid swimming level");
              }
              return packet;
            })
        .consumerMainThread(
            (packet, context) -> {
              ServerPlayer player = context.get().getSender();
              // apply repeats the decoder's checks because it is public and can be reached without
              // a decoded packet.
              if (player != null) apply(player, packet);
            })
        .add();
    CHANNEL
        .messageBuilder(Sync.class, 1, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(
            (packet, buffer) -> {
              buffer.m_130130_(packet.entityId());
              buffer.m_130077_(packet.uuid());
              buffer.m_130130_(packet.height());
              buffer.writeBoolean(packet.fixed());
              buffer.writeDouble(packet.level());
            })
        .decoder(
            buffer ->
                new Sync(
                    buffer.m_130242_(),
                    buffer.m_130259_(),
                    buffer.m_130242_(),
                    buffer.readBoolean(),
                    buffer.readDouble()))
        .consumerMainThread(
            (packet, context) ->
                DistExecutor.safeRunWhenOn(
                    Dist.CLIENT,
                    () -> {
                      Delivery delivery = new Delivery(packet);
                      return (DistExecutor.SafeRunnable & Serializable) delivery::run;
                    }))
        .add();
  }

  public static void send(Request request) {
    CHANNEL.sendToServer(request);
  }

  public static void apply(ServerPlayer player, Request request) {
    SelectionSnapshot selected = SelectionService.snapshot(player);
    // For example a height of 129, or a revision older than the current selection, returns here
    // without changing any unit.
    if (!player.m_6084_()
        || request.height() < WaterDepth.NORMAL
        || request.height() > 128
        || !selected.dimension().equals(request.dimension())
        || selected.state().revision() != request.revision()) {
      return;
    }
    // Collects only soldiers whose driving mob actually received the setting.
    HashSet<UUID> changed = new HashSet<>();
    for (UUID soldierId : MountService.commandIds(player, selected.state().selected())) {
      // IDs that do not resolve to a Mob in the player's level, or fail the m_6084_ check, are
      // skipped.
      if (!(player.m_284548_().m_8791_(soldierId) instanceof Mob soldier) || !soldier.m_6084_())
        continue;
      // resolve or canControl may throw for a bad unit; that soldier is skipped so the rest of the
      // selection is still processed.
      try {
        if (UnitService.resolve(soldier).filter(unit -> unit.canControl(player.m_20148_())).isEmpty())
          continue;
      } catch (IllegalStateException | IllegalArgumentException invalid) {
        continue;
      }
      // The setting lands on the mob drivingMob returns, but the soldier's own ID is what gets
      // recorded as changed.
      Mob driver = MountService.drivingMob(soldier);
      if (WaterDepth.supports(driver)) {
        WaterDepth.set(driver, request.height(), request.fixed());
        changed.add(soldierId);
      }
    }
    // Runs even when no unit changed, receiving an empty set in that case.
    FormationService.refreshFlightAltitude(player, changed);
  }

  public static void sync(Mob mob, ServerPlayer player) {
    Sync packet =
        new Sync(
            mob.m_19879_(),
            mob.m_20148_(),
            WaterDepth.get(mob),
            WaterDepth.fixed(mob),
            WaterDepth.level(mob));
    // A null player broadcasts to every client tracking the mob; a FakePlayer target gets nothing.
    if (player == null) {
      CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> mob), packet);
    } else if (!(player instanceof FakePlayer)) {
      CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
  }

  private record Delivery(Sync packet) {
    private void run() {
      ClientLevel level = Minecraft.m_91087_().f_91073_;
      // Repeats the height range checks and requires a finite level, so NaN or infinity never
      // reaches WaterDepth.applySync, and the UUID check ignores a Sync whose entity ID now
      // belongs to another mob.
      if (level != null
          && level.m_6815_(packet.entityId()) instanceof Mob mob
          && mob.m_20148_().equals(packet.uuid())
          && packet.height() >= WaterDepth.NORMAL
          && packet.height() <= 128
          && Double.isFinite(packet.level())) {
        WaterDepth.applySync(mob, packet.height(), packet.fixed(), packet.level());
      }
    }
  }

  public record Request(
      ResourceLocation dimension, long revision, int height, boolean fixed) {
    /**
     * Three-argument form that sends fixed as false.
     */
    public Request(ResourceLocation dimension, long revision, int height) {
      this(dimension, revision, height, false);
    }
  }

  /**
   * Private because only this class builds and handles it; the field order must match the encoder
   * and decoder above.
   */
  private record Sync(
      int entityId, UUID uuid, int height, boolean fixed, double level) {}
}
