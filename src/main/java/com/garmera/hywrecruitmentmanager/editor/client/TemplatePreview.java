package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedTaming;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.TemplateAppearance;
import com.garmera.hywrecruitmentmanager.mounts.CarrierFacing;
import com.garmera.hywrecruitmentmanager.mounts.SeatMath;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;

import ydmsama.hundred_years_war.client.utils.RenderingEntityTracker;

public final class TemplatePreview {
  /**
   * Clamped seat index per previewed unit, read by draw; weak keys let discarded preview entities
   * be collected.
   */
  private static final Map<LivingEntity, Integer> TRANSPORT_SEATS = new WeakHashMap<>();
  /**
   * Template for each unit made by create, so drawManaged can recognise its own entities.
   */
  private static final Map<LivingEntity, UnitTemplate> PAIRS =
      new WeakHashMap<>();

  private TemplatePreview() {}

  public static Pair create(UnitTemplate candidate) { return create(candidate, false); }
  public static Pair create(UnitTemplate candidate, boolean player) {
    return create(candidate, player, null);
  }
  public static Pair create(UnitTemplate candidate, boolean player, String mob) { return create(candidate, player, mob, 0); }
  /**
   * Returns null when no client level is loaded; mount taming is applied with the unit as the
   * extra argument.
   */
  public static Pair create(UnitTemplate candidate, boolean player, String mob, int transportSeat) {
    var level = Minecraft.m_91087_().f_91073_;
    if (level == null) return null;
    Mob unit = TemplateAppearance.create(level, candidate.unit());
    NativeTemplateSettings.capabilities(unit, candidate);
    Mob carrier = candidate.mount() == null
        ? null : TemplateAppearance.create(level, candidate.mount());
    var localPlayer = Minecraft.m_91087_().f_91074_;
    if (localPlayer != null) {
      ManagedTaming.apply(unit, localPlayer.m_20148_(), null);
      if (carrier != null) {
        ManagedTaming.apply(carrier, localPlayer.m_20148_(), unit);
      }
    }
    if (carrier != null) {
      unit.m_7998_(carrier, true);
      carrier.m_7332_(unit);
    }

    LivingEntity occupant = null;
    boolean siegeTransport = transportPreview(candidate);
    // An occupant is added only on request, and only where it can sit: siege transports need
    // capacity above zero, other units must be rideable or mounted.
    if ((player || mob != null) && (siegeTransport ? candidate.unit().behavior().transport().capacity() > 0
        : candidate.rideable() || carrier != null)) {
      // Siege transports and unmounted units carry the occupant themselves; otherwise the mount
      // carries it.
      Mob attachTarget = siegeTransport || carrier == null ? unit : carrier;
      // With a mount outside siege transport, this call on the unit precedes attaching the
      // occupant to the carrier, and draw then skips the unit.
      if (carrier != null && !siegeTransport) unit.m_8127_();
      var preferredPlayer = Minecraft.m_91087_().f_91074_;
      if (player && preferredPlayer != null) {
        var remote = new RemotePlayer(level, preferredPlayer.m_36316_());
        // Each equipment slot of the local player is mirrored onto the remote player.
        for (var slot : EquipmentSlot.values()) {
          remote.m_8061_(slot, preferredPlayer.m_6844_(slot).m_41777_());
        }
        remote.m_7998_(attachTarget, true);
        attachTarget.m_7332_(remote);
        occupant = remote;
      } else if (!player && mob != null) {
        Mob passenger = TemplateAppearance.create(level, EntitySpec.defaults(mob));
        passenger.m_7998_(attachTarget, true);
        attachTarget.m_7332_(passenger);
        occupant = passenger;
      }
    }

    // Example: capacity 4 with transportSeat 7 stores 3; capacity 0 gives min(7, -1), so max
    // stores 0.
    EntityBehavior seatBehavior = carrier == null ? candidate.unit().behavior() : candidate.mount().behavior();
    TRANSPORT_SEATS.put(unit, Math.max(0, Math.min(transportSeat,
        seatBehavior.transport().capacity() - 1)));
    // The Pair keeps the occupant, but PAIRS keeps only the template.
    var created = new Pair(unit, carrier, candidate, occupant);
    PAIRS.put(unit, candidate);
    return created;
  }

  /**
   * True for siege-category templates whose siegeOperator flag is off.
   */
  private static boolean transportPreview(UnitTemplate candidate) {
    return candidate.category() == UnitCategory.SIEGE && !candidate.siegeOperator();
  }

  /**
   * Returns true for any Mob made by create even if drawing throws, so the caller only falls back
   * for foreign entities.
   */
  public static boolean drawManaged(GuiGraphics graphics, LivingEntity entity, int center, int bottom, int mouseX,
      int mouseY) {
    UnitTemplate template = PAIRS.get(entity);
    if (template == null || !(entity instanceof Mob mob)) return false;
    // Rebuilt from the entity's current vehicle with no occupant, so an occupant is not drawn
    // here.
    Pair pair = new Pair(mob, mob.m_20202_() instanceof Mob vehicle ? vehicle : null, template);
    try {
      // A 110 by 68 box centred on center, reaching 5 pixels below bottom.
      draw(graphics, pair, center - 55, bottom - 63, 110, 68, mouseX, mouseY);
    } catch (RuntimeException ignored) {
    }
    return true;
  }

  // Reads the selected entry key of the HYW screen by reflection.
  public static UnitTemplate selected(Object screen) {
    try {
      var keyField = screen.getClass().getDeclaredField("selectedEntryKey");
      keyField.setAccessible(true);
      var key = keyField.get(screen);
      // Null when the screen has nothing selected.
      if (key == null) return null;
      var category = key.getClass().getDeclaredMethod("categoryId");
      category.setAccessible(true);
      var unit = key.getClass().getDeclaredMethod("unitTypeId");
      unit.setAccessible(true);
      var level = key.getClass().getDeclaredMethod("level");
      level.setAccessible(true);
      return ClientEditor.find((String) category.invoke(key), (String) unit.invoke(key),
          ((Integer) level.invoke(key)).intValue());
    } catch (ReflectiveOperationException incompatible) {
      // Any reflective failure becomes an unchecked error instead of a null result.
      throw new IllegalStateException("HYW preview contract changed", incompatible);
    }
  }

  public static void draw(GuiGraphics graphics, Pair pair, int left, int top, int width, int height,
      int mouseX, int mouseY) {
    // Infinite maximum means the fit scale is never capped.
    draw(graphics, pair, left, top, width, height, mouseX, mouseY, Float.POSITIVE_INFINITY);
  }

  public static void draw(GuiGraphics graphics, Pair pair, int left, int top, int width, int height,
      int mouseX, int mouseY, float maximumScale) {
    if (pair == null) return;
    Mob unit = pair.rider();
    Mob carrier = pair.mount();
    // atan is bounded by pi/2, so yaw stays within about 180 plus or minus 63 degrees and pitch
    // within about 31 of zero; a mouse at the box centre gives yaw 180.
    float yaw = 180 + (float) Math.atan((left + width / 2.0 - mouseX) / 80) * 40;
    float pitch = (float) Math.atan((top + height / 2.0 - mouseY) / 80) * 20;
    boolean siegeTransport = transportPreview(pair.template());
    // A mounted non-siege unit with an occupant is left out, since the occupant takes its place.
    boolean riderReplacesOperator = carrier != null && pair.player() != null && !siegeTransport;
    ArrayList<LivingEntity> entities = new ArrayList<>();
    if (!riderReplacesOperator) entities.add(unit);
    if (carrier != null) entities.add(carrier);
    if (pair.player() != null) entities.add(pair.player());
    for (LivingEntity entity : entities) {
      // CarrierFacing may give each entity its own model yaw from the shared mouse yaw.
      float entityYaw = CarrierFacing.modelYaw(entity, yaw);
      entity.m_146922_(entityYaw);
      entity.m_5618_(entityYaw);
      entity.m_5616_(entityYaw);
      entity.m_146926_(-pitch);
      entity.f_20886_ = entityYaw;
      entity.f_20884_ = entityYaw;
    }
    if (carrier != null) {
      // The carrier sits at the origin; the unit is placed relative to it.
      carrier.m_6034_(0, 0, 0);
      carrier.m_7332_(unit);
      List<SeatSpec> carrierSeats = pair.template().mount().behavior().transport().seats();
      // Seat order: the carrier's first transport seat if explicit, else the template seat, else
      // the mount's mobSeat; if all are automatic the unit keeps its position.
      SeatSpec carrierSeat = carrierSeats.isEmpty() || carrierSeats.get(0).automatic()
          ? pair.template().seat() : carrierSeats.get(0);
      if (carrierSeat.automatic()) carrierSeat = pair.template().mount().behavior().mobSeat();
      if (!carrierSeat.automatic()) {
        unit.m_146884_(SeatMath.position(carrier.m_20182_(), yaw, carrierSeat));
      }
    } else {
      unit.m_6034_(0, 0, 0);
    }
    // Bounds cover what is drawn: the carrier alone when the occupant replaces the unit.
    AABB bounds = carrier == null ? unit.m_20191_()
        : riderReplacesOperator ? carrier.m_20191_()
        : unit.m_20191_().m_82367_(carrier.m_20191_());
    if (pair.player() != null) {
      Mob transportAnchor = siegeTransport || carrier == null ? unit : carrier;
      transportAnchor.m_7332_(pair.player());
      EntityBehavior behavior = siegeTransport || carrier == null
          ? pair.template().unit().behavior() : pair.template().mount().behavior();
      // Players use playerSeat; mobs use mobSeat unless mounted with an explicit template seat.
      SeatSpec seat = pair.player() instanceof Player ? behavior.playerSeat()
          : (carrier == null || pair.template().seat().automatic()
          ? behavior.mobSeat() : pair.template().seat());
      int index = TRANSPORT_SEATS.getOrDefault(unit, 0);
      // The && binds first: the transport seat table overrides for siege transports, a nonzero
      // index, or an explicit first seat.
      if (siegeTransport || index > 0 || !behavior.transport().seats().isEmpty() && !behavior.transport().seats().get(0).automatic()) {
        seat = behavior.transport().seat(index, transportAnchor.m_20205_(), transportAnchor.m_20206_());
      }
      if (!seat.automatic()) pair.player().m_146884_(SeatMath.position(transportAnchor.m_20182_(), yaw, seat));
      bounds = bounds.m_82367_(pair.player().m_20191_());
    }
    for (LivingEntity entity : entities) {
      if (entity instanceof EnderDragon dragon) {
        dragon.f_31093_ = 0;
        // Every trail entry is overwritten with the dragon's current yaw and y after its index
        // field is reset.
        for (double[] trail : dragon.f_31092_) {
          trail[0] = dragon.m_146908_();
          trail[1] = dragon.m_20186_();
        }
      }
    }
    // Example: a 110 by 68 box and bounds 0.6 wide, 1.8 tall give min(98/1, 56/1.8) = 31.1, then
    // 24.3 after the 0.78 margin; the floors of 1 and 1.5 keep tiny entities from growing huge.
    float scale = (float) Math.min(
        (width - 12) / Math.max(1, Math.max(bounds.m_82362_(), bounds.m_82385_())),
        (height - 12) / Math.max(1.5, bounds.m_82376_()));
    scale = Math.min(scale * 0.78F, maximumScale);
    PoseStack pose = graphics.m_280168_();
    EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
    graphics.m_280588_(left, top, left + width, top + height);
    pose.m_85836_();
    try {
      // Shifts by the scaled bounds centre and bottom so the box is centred in the rectangle, at
      // depth 100.
      pose.m_85837_(left + width / 2.0 + bounds.m_82399_().f_82479_ * scale,
          top + (height + bounds.m_82376_() * scale) / 2.0 + bounds.f_82289_ * scale, 100);
      // The negative z scale plus the half-turn about z puts model space upright on screen.
      pose.m_85841_(scale, scale, -scale);
      pose.m_252781_(new Quaternionf().rotateZ((float) Math.PI));
      Lighting.m_166384_();
      dispatcher.m_252923_(new Quaternionf());
      dispatcher.m_114468_(false);
      RenderingEntityTracker.runWithPreviewRendering(() -> RenderSystem.runAsFancy(() -> {
        if (carrier != null) {
          // The carrier renders at the origin; the others at their own coordinates, which are
          // relative to the carrier, with one constant packed light.
          dispatcher.m_114384_(carrier, 0, 0, 0, 0, 1, pose, graphics.m_280091_(), 0xF000F0);
        }
        if (!riderReplacesOperator) {
          dispatcher.m_114384_(unit, unit.m_20185_(), unit.m_20186_(), unit.m_20189_(), 0, 1,
              pose, graphics.m_280091_(), 0xF000F0);
        }
        if (pair.player() != null) {
          dispatcher.m_114384_(pair.player(), pair.player().m_20185_(), pair.player().m_20186_(),
              pair.player().m_20189_(), 0, 1, pose, graphics.m_280091_(), 0xF000F0);
        }
      }));
      graphics.m_280262_();
    } finally {
      // Runs even if rendering throws, undoing the pose push, scissor and lighting changes and
      // resetting depth and blend state.
      dispatcher.m_114468_(true);
      pose.m_85849_();
      graphics.m_280618_();
      Lighting.m_84931_();
      RenderSystem.disableDepthTest();
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
    }
  }

  public record Pair(Mob rider, Mob mount, UnitTemplate template, LivingEntity player) {
    public Pair(Mob rider, Mob mount, UnitTemplate template) {
      this(rider, mount, template, null);
    }
  }
}
