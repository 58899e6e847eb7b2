/*
 * Stores a per-mob size factor in the mob's persistent data and sends it to clients along with the
 * mob's template settings, relation owner, stowed-armor flag, name state and trained-carrier flag.
 * Reads clamp the factor to 0.1–8 and fall back to 1, and the size hook multiplies Mob dimensions
 * and eye height by it. Server hooks build a fresh ScalePacket from the mob. The packet goes to
 * one player when that player starts tracking a relevant mob, or to every tracking player through
 * publish. On the client, delivery hands the packet to PendingUnitSync, and applyClient writes
 * each carried value onto the mob whose id and UUID both match.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.garmera.hywrecruitmentmanager.editor.client.PendingUnitSync;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.data.LoadoutSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SkillSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SkinSpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;

import java.io.Serializable;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import ydmsama.hundred_years_war.main.utils.RelationIdentity;
import ydmsama.hundred_years_war.main.utils.RelationOwnerMarkedEntity;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public final class ScaleRuntime {
  public static final String KEY = "hyw_recruitment_manager:scale";
  /**
   * Both the offered version and the client and server acceptance checks use the same string, so a
   * peer reporting any other version string is refused on this channel.
   */
  private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
          new ResourceLocation("hyw_recruitment_manager", "scale"),
          () -> "15", version -> "15".equals(version), version -> "15".equals(version));
  private ScaleRuntime() {}

  public static void register() {
    CHANNEL.messageBuilder(ScalePacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((packet, buffer) -> {
              // The write order here is the wire format: the decoder must read the same fields in
              // the same order, with the same string length caps, or every later field is misread.
              buffer.m_130130_(packet.id);
              buffer.m_130077_(packet.uuid);
              buffer.writeDouble(packet.scale);
              var settings = packet.settings;
              buffer.writeBoolean(settings.managed());
              buffer.writeBoolean(settings.equipment());
              buffer.writeBoolean(settings.aiOverride());
              buffer.writeDouble(settings.projectileDamage());
              buffer.writeBoolean(settings.rideable());
              buffer.writeBoolean(settings.siegeOperator());
              buffer.m_130130_(settings.level());
              buffer.m_130130_(settings.kills());
              // Each JSON payload has its own length cap (8192, 16384, 65536, SkinSpec.MAX_JSON),
              // and the decoder passes the identical cap for the same field.
              buffer.m_130072_(TemplateCodec.GSON.toJson(settings.behavior()), 8192);
              buffer.m_130072_(settings.projectileAmmo(), ItemStackSelection.MAX_LENGTH);
              buffer.m_130072_(TemplateCodec.GSON.toJson(settings.skills()), 16_384);
              buffer.m_130072_(TemplateCodec.GSON.toJson(settings.loadouts()), 65_536);
              buffer.m_130072_(TemplateCodec.GSON.toJson(settings.skin()), SkinSpec.MAX_JSON);
              buffer.writeBoolean(packet.relationKnown);
              // relationOwner may be null even when relationKnown is true, and the decoder reads
              // it back at this same position with the matching helper.
              buffer.m_236821_(packet.relationOwner, (target, uuid) -> target.m_130077_(uuid));
              buffer.writeBoolean(packet.stowedArmor);
              buffer.writeBoolean(packet.nameState.explicit());
              buffer.m_130072_(packet.nameState.automatic(), 256);
              buffer.writeBoolean(packet.trainedCarrier);
            })
            .decoder(buffer -> {
              // Java evaluates constructor arguments left to right, so the argument order of this
              // nested construction is exactly the read order and must track the encoder line by
              // line.
              var packet = new ScalePacket(buffer.m_130242_(), buffer.m_130259_(), buffer.readDouble(),
                      new NativeTemplateSettings.ClientSettings(buffer.readBoolean(), buffer.readBoolean(),
                              buffer.readBoolean(), buffer.readDouble(), buffer.readBoolean(),
                              buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_(),
                              TemplateCodec.GSON.fromJson(buffer.m_130136_(8192), EntityBehavior.class),
                              buffer.m_130136_(ItemStackSelection.MAX_LENGTH),
                              TemplateCodec.GSON.fromJson(buffer.m_130136_(16_384), SkillSpec.class),
                              TemplateCodec.GSON.fromJson(buffer.m_130136_(65_536), LoadoutSpec.class),
                              TemplateCodec.GSON.fromJson(buffer.m_130136_(SkinSpec.MAX_JSON), SkinSpec.class)),
                      buffer.readBoolean(), buffer.m_236868_(FriendlyByteBuf::m_130259_),
                      buffer.readBoolean(), new ManagedUnitNames.State(buffer.readBoolean(), buffer.m_130136_(256)),
                      buffer.readBoolean());
              // Leftover bytes mean the two sides disagree on the layout, so the packet is
              // rejected rather than applied with shifted fields; the compact constructor has
              // already thrown for out-of-range values.
              if (buffer.readableBytes() != 0) throw new IllegalArgumentException("Trailing scale packet data");
              return packet;
            })
            .consumerMainThread((packet, context) -> DistExecutor.safeRunWhenOn(Dist.CLIENT,
                    () -> (DistExecutor.SafeRunnable & Serializable) new ClientDelivery(packet)::run))
            .add();
  }

  /**
   * Any stored value that is non-finite or outside 0.10–8 reads as 1. For example, 0 gives 1, 12
   * gives 1, and 0.5 stays 0.5.
   */
  public static double get(Entity mob) {
    double value = mob.getPersistentData().m_128459_(KEY);
    return Double.isFinite(value) && value >= 0.10 && value <= 8 ? value : 1;
  }

  public static void set(Mob mob, double scale) {
    // Unlike get, which quietly falls back to 1, set throws, so callers must validate first.
    // applyClient relies on the packet constructor having already enforced this same range.
    if (!Double.isFinite(scale) || scale < 0.10 || scale > 8) throw new IllegalArgumentException("Scale outside 0.1–8");
    mob.getPersistentData().m_128347_(KEY, scale);
    mob.m_6210_();
  }

  /**
   * Only Mob entities are scaled. With a factor of 2, an eye height of 1.5 becomes 3.0, and the
   * size is passed through m_20388_ with the same factor.
   */
  public static void size(EntityEvent.Size event) {
    if (!(event.getEntity() instanceof Mob)) return;
    float scale = (float) get(event.getEntity());
    event.setNewSize(event.getNewSize().m_20388_(scale));
    event.setNewEyeHeight(event.getNewEyeHeight() * scale);
  }

  public static void joined(EntityJoinLevelEvent event) {
    // This repeats the call that set makes after writing the key, but only for mobs that arrive
    // already carrying a stored scale.
    if (event.getEntity() instanceof Mob mob && mob.getPersistentData().m_128441_(KEY)) mob.m_6210_();
  }

  public static void tracking(PlayerEvent.StartTracking event) {
    // The packet goes only to the player who began tracking, and only for mobs that have a scale
    // key, managed settings, or the unit tag; other mobs send nothing.
    if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof Mob mob
            && (mob.getPersistentData().m_128441_(KEY) || NativeTemplateSettings.managed(mob)
            || mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit"))) CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player), packet(mob));
  }

  private static ScalePacket packet(Mob mob) {
    RelationIdentity relation = ServerRelationHelper.getRelationIdentity(mob);
    return new ScalePacket(mob.m_19879_(), mob.m_20148_(), get(mob),
            NativeTemplateSettings.clientSettings(mob), relation.isKnown(), relation.ownerUUID(),
            ManagedArmorToggle.hasStowedArmor(mob), ManagedUnitNames.state(mob),
            mob.getPersistentData().m_128471_("hyw_recruitment_manager:trained_carrier"));
  }

  public static void publish(Mob mob) {
    CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> mob), packet(mob));
  }

public record ScalePacket(int id, UUID uuid, double scale,
                          NativeTemplateSettings.ClientSettings settings,
                          boolean relationKnown, UUID relationOwner, boolean stowedArmor,
                          ManagedUnitNames.State nameState, boolean trainedCarrier) {
  public ScalePacket(int id, UUID uuid, double scale,
              NativeTemplateSettings.ClientSettings settings,
              boolean relationKnown, UUID relationOwner, boolean stowedArmor,
              ManagedUnitNames.State nameState) {
    this(id, uuid, scale, settings, relationKnown, relationOwner, stowedArmor, nameState, false);
  }

  public ScalePacket(int id, UUID uuid, double scale,
              NativeTemplateSettings.ClientSettings settings,
              boolean relationKnown, UUID relationOwner, boolean stowedArmor) {
    this(id, uuid, scale, settings, relationKnown, relationOwner, stowedArmor,
            new ManagedUnitNames.State(false, ""));
  }

  public ScalePacket(int id, UUID uuid, double scale,
              NativeTemplateSettings.ClientSettings settings,
              boolean relationKnown, UUID relationOwner) {
    this(id, uuid, scale, settings, relationKnown, relationOwner, false);
  }

  public ScalePacket(int id, UUID uuid, double scale, NativeTemplateSettings.ClientSettings settings) {
    this(id, uuid, scale, settings, false, null, false);
  }

  public ScalePacket(int id, UUID uuid, double scale) {
    this(id, uuid, scale, NativeTemplateSettings.ClientSettings.EMPTY);
  }
  public ScalePacket {
    if (id < 0 || uuid == null || settings == null || nameState == null || !Double.isFinite(scale)
            || scale < 0.10 || scale > 8 || (!relationKnown && relationOwner != null))
      throw new IllegalArgumentException("Invalid scale packet");
  }
}
private record ClientDelivery(ScalePacket packet) {
  private void run() {
    PendingUnitSync.accept(packet);
  }
}

  /**
   * Returns false and applies nothing when there is no client level, when the id is not a Mob, or
   * when the mob's UUID differs from the packet's. The UUID check stops a reused id from receiving
   * another mob's data.
   */
  public static boolean applyClient(ScalePacket packet) {
    if (!((Object) Minecraft.m_91087_().f_91073_ instanceof ClientLevel level)
            || !(level.m_6815_(packet.id) instanceof Mob mob) || !packet.uuid.equals(mob.m_20148_())) return false;
    set(mob, packet.scale);
    mob.getPersistentData().m_128379_("hyw_recruitment_manager:trained_carrier", packet.trainedCarrier);
    NativeTemplateSettings.accept(mob, packet.settings);
    ManagedArmorToggle.accept(mob, packet.stowedArmor);
    ManagedUnitNames.accept(mob, packet.nameState);
    // Three relation states map to three marker calls: unknown clears the marker, known with a
    // null owner marks an explicit null owner, and otherwise the owner UUID is recorded.
    if (mob instanceof RelationOwnerMarkedEntity marked) {
      if (!packet.relationKnown) marked.hyw$clearRelationIdentityMarker();
      else if (packet.relationOwner == null) marked.hyw$markKnownNullRelationOwner();
      else marked.hyw$markRelationOwnerUUID(packet.relationOwner);
    }
    return true;
  }
}
