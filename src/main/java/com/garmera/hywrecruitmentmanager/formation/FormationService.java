/*
 * Keeps each server's formation groups of player-selected units and drives them from a request,
 * through layout, terrain resolution and movement leases, to arrival. A request to execute is
 * checked against the player's selection and laid out around an anchor. Its slots are then snapped
 * to terrain, and the result is either started through MovementService or queued as a pending
 * frame on the group that already holds exactly those members. tick then advances each group once
 * per server tick: it drops members whose control or lease lapsed, ends a regrouping march's
 * gathering phase, starts the next queued frame once the current one is held, and reports arrival
 * to the owner. Per-server state is a Groups map with a member index and a per-tick cache of which
 * mobs were seen holding, which positionChanged and readinessChanged invalidate.
 */
package com.garmera.hywrecruitmentmanager.formation;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.compat.HywCompatibility;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.formation.layout.DragFormationLayout;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationLayout;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationShape;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationSpec;
import com.garmera.hywrecruitmentmanager.formation.network.FormationNetwork;
import com.garmera.hywrecruitmentmanager.formation.network.FormationRequest;
import com.garmera.hywrecruitmentmanager.formation.network.FormationResponse;
import com.garmera.hywrecruitmentmanager.formation.terrain.FormationTerrain;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.FlightAltitude;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;
import com.garmera.hywrecruitmentmanager.movement.data.MovementOrder;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.unit.AcceptedCommand;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Holds only static members. The private constructor blocks instances, and all mutable state sits
 * in SERVERS.
 */
public final class FormationService {
  /** Game ticks a regrouping formation may spend gathering before it marches anyway. */
  private static final int PREPARATION_TICKS = 100;
  /**
   * One Groups map per running server, compared by identity. groups creates it lazily and stop
   * drops it.
   */
  private static final Map<MinecraftServer, Groups> SERVERS = new IdentityHashMap<>();

  private FormationService() {
  }

  /**
   * Moves the group that holds exactly the player's current selection to a new anchor, keeping its
   * shape and facing from the members' mean position toward the anchor. It returns null, rather
   * than a rejection, when no such group has every lease intact or when any member can no longer
   * be controlled.
   */
  public static FormationResponse moveCurrent(
      ServerPlayer player, Vec3 anchor, boolean queued) {
    SelectionSnapshot selected = SelectionService.snapshot(player);
    // Compared as a set, so order and duplicates in the selection don't matter.
    var ids = new HashSet<UUID>(MountService.commandIds(player, selected.state().selected()));
    var group = groups(player.f_8924_).values().stream()
        .filter(value -> value.owner == player && memberIds(value.frame).equals(ids)
            && leasesIntact(value))
        .findFirst()
        .orElse(null);
    if (group == null) return null;
    // Mean position of the members' driving mobs; for example, members at x=0 and x=4 give a
    // center at x=2.
    var center = Vec3.f_82478_;
    for (var slot : group.frame.slots) {
      var mob = member(player, slot.memberId());
      if (mob == null) return null;
      center = center.m_82549_(mob.m_20182_());
    }
    center = center.m_82490_(1D / group.frame.slots.size());
    var facing =
        facingToward(group.frame.spec, center, anchor);
    // Using the live selection revision makes execute's stale-selection check pass. Setting
    // regroupForMove keeps the existing shape and lets execute start a gathering phase.
    return execute(
        player,
        new FormationRequest(
            selected.dimension(),
            selected.state().revision(),
            0L,
            FormationRequest.Action.PLACE,
            anchor,
            facing,
            queued),
        true);
  }

  /**
   * Client entry point. It never regroups before moving and never preserves a plain group's shape.
   */
  public static FormationResponse execute(ServerPlayer player, FormationRequest request) {
    return execute(player, request, false);
  }

  /**
   * Validates the player, the dimension, the selection revision and a non-empty selection, in that
   * order, and answers with the first failing reason. RELEASE, COMBINE, DISSOLVE_COMBINED and both
   * face actions branch off before any layout. Other actions lay out the selected members and
   * resolve every slot to terrain. The frame is then either queued on the matching group, or a new
   * group is started and the selected ids are taken out of the player's older groups.
   */
  private static FormationResponse execute(
      ServerPlayer player, FormationRequest request, boolean regroupForMove) {
    // Fetched before any check, so the server-thread requirement applies even to requests that get
    // rejected.
    var groups = groups(player.m_284548_().m_7654_());
    if (!available(player)) return reject(request, "player_unavailable");
    var selection = SelectionService.snapshot(player);
    if (!selection.dimension().equals(request.dimension())) {
      return reject(request, "wrong_dimension");
    }
    // A mismatch means the request was built against a different selection than the one now held.
    if (selection.state().revision() != request.selectionRevision()) {
      return reject(request, "stale_selection");
    }
    var selected = MountService.commandIds(player, selection.state().selected());
    if (selected.isEmpty()) return reject(request, "no_selection");
    // Releases leases and clears membership markers for the selected ids in all of this player's
    // groups, and drops groups left empty.
    if (request.action() == FormationRequest.Action.RELEASE) {
      detach(groups, player, new HashSet<>(selected), true);
      return new FormationResponse(request.requestId(), true, "released", List.of());
    }
    if (request.action() == FormationRequest.Action.COMBINE) {
      return combine(player, request, selected);
    }
    if (request.action() == FormationRequest.Action.DISSOLVE_COMBINED) {
      return dissolveCombined(player, request, selected);
    }
    if (request.action() == FormationRequest.Action.FACE
        || request.action() == FormationRequest.Action.FACE_TARGET) {
      return face(player, request, selected);
    }
    // Only a group whose member set equals the selection and whose leases all hold counts. A
    // subset or superset of a group gets a fresh layout.
    var existing = groups.values().stream()
        .filter(candidate -> candidate.owner == player
            && memberIds(candidate.frame).equals(new HashSet<>(selected))
            && leasesIntact(candidate))
        .findFirst()
        .orElse(null);
    // An existing shape is kept when moving as a group or when it is a combined formation.
    var preserved = existing == null || !regroupForMove && existing.components == null
        ? null
        : existing;
    // One layout member per selected id. An uncontrollable member, one that navigation does not
    // support, or a failing measurement aborts the whole request.
    var members = new ArrayList<FormationLayout.Member>();
    for (var id : selected) {
      var mob = member(player, id);
      if (mob == null) return reject(request, "not_owned");
      if (!NavigationController.assess(mob).supported()) return reject(request, "unsupported");
      MountService.travelBounds(mob, mob.m_20182_());
      // The raw entity may be a rider, while mob is already its driving mob; layoutMember needs
      // both.
      var unit = (Mob) player.m_284548_().m_8791_(id);
      try {
        // Drag-style measurement is used only when the spec has a positive drag frontage.
        members.add(layoutMember(id, unit, mob, request.spec().dragFrontage() > 0));
      } catch (IllegalArgumentException invalid) {
        return reject(request, "invalid_layout");
      }
    }
    // Centroid of the members' current positions. It also serves as the gathering point when
    // regrouping.
    var center = members.stream()
        .map(FormationLayout.Member::current)
        .reduce(Vec3.f_82478_, Vec3::m_82549_)
        .m_82490_(1D / members.size());
    // Regrouping needs a move of more than one member whose centroid lies at a squared distance
    // measure above 0.25 from the anchor. For example, a centroid 0.4 blocks out along x gives
    // 0.16, so the group marches straight to its slots.
    var regroup =
        regroupForMove && members.size() > 1 && center.m_82546_(request.anchor()).m_165925_() > 0.25;
    var preparationCenter = center;
    Frame frame;
    List<FormationLayout.Slot> preparation;
    try {
      // A preserved shape is rotated from its old yaw to the requested yaw around the chosen
      // center instead of being laid out again.
      var plan = preserved == null
          ? FormationLayout.plan(regroup ? preparationCenter : request.anchor(), request.spec(), members)
          : new FormationLayout.Plan(
              rotate(
                  preserved.frame,
                  regroup ? preparationCenter : request.anchor(),
                  request.spec().yaw()),
              0D);
      // When regrouping, the plan is built around the current centroid and then shifted so its
      // anchor sits on the requested anchor. Those shifted slots are the final destination.
      var intended = regroup
          ? translate(
              new Frame(request.spec(), preparationCenter, plan.slots()), request.anchor())
          : plan.slots();
      // Fails as a whole when any slot has no usable terrain target.
      var slots = resolve(player, intended);
      if (slots == null) return reject(request, "invalid_terrain");
      // Gathering slots are the plan recentered on the members' current centroid; they are used
      // only when regroup is set.
      preparation = centerPreparation(plan.slots(), preparationCenter);
      // A fresh drag layout that moves straight pivots later rotations on the drag plan's axis
      // center rather than on the clicked anchor.
      var pivot = !regroup && preserved == null && request.spec().dragFrontage() > 0
          ? DragFormationLayout.plan(request.anchor(), request.spec(), members).axisCenter()
          : request.anchor();
      // The frame carries regroupForMove so that tick, route and isCurrentMarchDestination treat
      // it as a regrouping march.
      frame = new Frame(request.spec(), pivot, slots, regroupForMove);
    } catch (IllegalArgumentException invalid) {
      return reject(request, "invalid_layout");
    }
    var ids = new HashSet<UUID>(selected);
    // Only a matching group with no suspended members accepts a queued frame. Otherwise the
    // request replaces it and starts at once.
    if (request.queued() && existing != null && existing.suspended.isEmpty()) {
      // The new frame is counted too. With a limit of 8, a request is refused once 7 frames are
      // waiting, so at most limit minus one frames can be pending.
      if (existing.pending.size() + 1 >= HyrmConfig.MAX_QUEUED_ORDERS.get()) {
        return reject(request, "queue_full");
      }
      existing.pending.addLast(frame);
      return new FormationResponse(request.requestId(), true, "queued", frame.slots);
    }
    var id = UUID.randomUUID();
    // A regrouping group first walks to its gathering slots; any other group heads straight for
    // its final slots.
    var initial = regroup ? resolve(player, preparation) : frame.slots;
    if (initial == null) return reject(request, "invalid_terrain");
    try {
      // Leases start before older groups are detached, so a failure here leaves those groups as
      // they were.
      MovementService.startFormation(player, id, initial);
    } catch (IllegalArgumentException | IllegalStateException unavailable) {
      return reject(request, "unavailable");
    }
    // Without release, ids only leave older groups' frames and index, and releaseFormationUnit is
    // not called for them.
    detach(groups, player, ids, false);
    var group = new Group(id, player, frame);
    // A combined formation keeps its component map so dissolveCombined can still split it.
    if (preserved != null) group.components = preserved.components;
    group.activeSlots = initial;
    // Starts the gathering timer. tick ends it when all active members are in place or
    // PREPARATION_TICKS have passed.
    if (regroup) {
      group.beginPreparation(preparationCenter);
    }
    // Goes through Groups.put, which indexes the group under every member id.
    groups.put(id, group);
    return new FormationResponse(request.requestId(), true, "moving", frame.slots);
  }

  /**
   * Turns each of the owner's groups whose members are all selected to a new yaw in place around
   * the group's anchor, then turns the remaining selected units one by one. FACE takes the
   * requested yaw. FACE_TARGET takes the direction from a group's anchor, or from a unit's driving
   * mob, toward the request anchor. A queued face is appended after the group's last pending frame
   * and measured from it.
   */
  private static FormationResponse face(
      ServerPlayer owner, FormationRequest request, List<UUID> selected) {
    // Every selected unit must be controllable by the owner, or nothing turns.
    for (var id : selected) if (member(owner, id) == null) return reject(request, "not_owned");
    var selectedIds = new HashSet<UUID>(selected);
    var grouped = new HashSet<UUID>();
    var result = new ArrayList<FormationLayout.Slot>();
    for (var group : List.copyOf(groups(owner.f_8924_).values())) {
      // Groups only partly selected are skipped here, so their selected members fall through to
      // individual facing below.
      if (group.owner != owner
          || !selectedIds.containsAll(memberIds(group.frame))
          || !leasesIntact(group)) {
        continue;
      }
      // A queued face builds on the last queued frame so it takes effect after everything already
      // waiting.
      var previous =
          request.queued() && !group.pending.isEmpty() ? group.pending.peekLast() : group.frame;
      var yaw = request.action() == FormationRequest.Action.FACE
          ? request.spec().yaw()
          : facingToward(
              previous.spec, previous.anchor, request.anchor()).yaw();
      // Shape, columns and gap come from the previous frame; only the yaw changes.
      var spec = new FormationSpec(
          previous.spec.shape(), previous.spec.columns(), previous.spec.gap(), yaw);
      // Rotating around the frame's own anchor keeps the formation in place while offsets and slot
      // yaws turn.
      var slots = resolve(owner, rotate(previous, previous.anchor, yaw));
      if (slots == null) return reject(request, "invalid_terrain");
      if (request.queued() && group.suspended.isEmpty()) {
        if (group.pending.size() + 1 >= HyrmConfig.MAX_QUEUED_ORDERS.get()) {
          return reject(request, "queue_full");
        }
        group.pending.addLast(new Frame(spec, previous.anchor, slots));
      } else {
        // A group with suspended members is restarted so every member gets a lease again, and the
        // suspension is lifted. Otherwise the current leases are retargeted.
        if (group.suspended.isEmpty()) {
          MovementService.retargetFormation(owner, group.id, slots, false);
        } else {
          MovementService.startFormation(owner, group.id, slots);
          group.suspended.clear();
        }
        group.frame = new Frame(spec, previous.anchor, slots);
        group.activeSlots = slots;
        // An immediate face drops queued frames and resets arrival, so tick reports arrived again
        // later.
        group.pending.clear();
        group.marchCenter = null;
        group.arrivalReported = false;
      }
      grouped.addAll(memberIds(group.frame));
      result.addAll(slots);
    }
    for (var id : selected) {
      if (grouped.contains(id)) continue;
      var unit = (Mob) owner.m_284548_().m_8791_(id);
      // The direction is measured from the driving mob, while the yaw is applied to the selected
      // unit.
      var driver = MountService.drivingMob(unit);
      float yaw = request.action() == FormationRequest.Action.FACE
          ? request.spec().yaw()
          : facingToward(
              request.spec(), driver.m_20182_(), request.anchor()).yaw();
      MovementService.faceIndividual(owner, unit, yaw, request.queued());
    }
    // result lists group slots only; units faced one by one add nothing to it.
    return new FormationResponse(
        request.requestId(),
        true,
        request.queued() ? "queued" : "facing",
        result);
  }

  /**
   * Merges selected units from at least two distinct components into one new GRID group without
   * moving anyone. A grouped unit keeps its current target slot in its old group; an ungrouped
   * unit takes its live position and yaw. Each unit is mapped to a component id so
   * dissolveCombined can split the merge again.
   */
  private static FormationResponse combine(
      ServerPlayer owner, FormationRequest request, List<UUID> selected) {
    var groups = groups(owner.f_8924_);
    var components = new LinkedHashMap<UUID, UUID>();
    var slots = new ArrayList<FormationLayout.Slot>();
    var yaw = owner.m_146908_();
    for (var id : selected) {
      var mob = member(owner, id);
      if (mob == null || !NavigationController.assess(mob).supported()) {
        return reject(request, "unavailable");
      }
      // forMember may list other players' groups, so only the first group owned by this player
      // counts.
      var prior = groups.forMember(id).stream().filter(group -> group.owner == owner).findFirst()
          .orElse(null);
      // Component id is the unit's own id when ungrouped, the old group's id for a plain group, or
      // the component it already had inside an earlier combined group.
      var component = prior == null
          ? id
          : prior.components == null ? prior.id : prior.components.getOrDefault(id, prior.id);
      // An ungrouped native unit in a native formation group takes that group's id, so the units
      // of one native formation count as a single component.
      if (prior == null
          && owner.m_284548_().m_8791_(id)
              instanceof BaseCombatEntity nativeUnit
          && nativeUnit.getFormationGroupId() != null) {
        component = nativeUnit.getFormationGroupId();
      }
      components.put(id, component);
      var slot = prior == null
          ? new FormationLayout.Slot(id, mob.m_20182_(), mob.m_146908_())
          : prior.frame.slots.stream()
              .filter(value -> value.memberId().equals(id))
              .findFirst()
              .orElseThrow();
      slots.add(slot);
      if (prior != null) yaw = prior.frame.spec.yaw();
    }
    // For example, three units selected from one existing group yield a single distinct component
    // and are refused.
    if (new HashSet<>(components.values()).size() < 2) {
      return reject(request, "multiple_components_required");
    }
    // The combined spec takes the first slot's yaw.
    yaw = slots.get(0).yaw();
    var center = slots.stream()
        .map(FormationLayout.Slot::target)
        .reduce(Vec3.f_82478_, Vec3::m_82549_)
        .m_82490_(1D / slots.size());
    var id = UUID.randomUUID();
    try {
      // Leases start before old groups are detached, so on failure the old groups stay untouched.
      MovementService.startFormation(owner, id, slots);
    } catch (IllegalArgumentException | IllegalStateException invalid) {
      return reject(request, "unavailable");
    }
    detach(groups, owner, new HashSet<>(selected), false);
    var combined = new Group(
        id, owner, new Frame(new FormationSpec(FormationShape.GRID, 8, 0.5, yaw), center, List.copyOf(slots)));
    combined.components = Map.copyOf(components);
    groups.put(id, combined);
    return new FormationResponse(request.requestId(), true, "combined", combined.frame.slots);
  }

  /**
   * Splits each of the owner's combined groups that has any selected member back into one plain
   * group per component. Each new group keeps its members' current slot targets and the combined
   * spec, anchored on its own centroid. The combined group's leases are released first, so a
   * component whose start fails is skipped and its members stay released. The response lists every
   * slot of the dissolved groups.
   */
  private static FormationResponse dissolveCombined(
      ServerPlayer owner, FormationRequest request, List<UUID> selected) {
    var groups = groups(owner.f_8924_);
    var affected = groups.values().stream()
        .filter(candidate -> candidate.owner == owner
            && candidate.components != null
            && candidate.frame.slots.stream()
                .anyMatch(slot -> selected.contains(slot.memberId())))
        .toList();
    if (affected.isEmpty()) return reject(request, "no_combined_formation");
    var cleared = new ArrayList<FormationLayout.Slot>();
    for (var group : affected) {
      // Releasing first frees the leases that the per-component startFormation calls below take
      // again.
      release(group);
      groups.remove(group.id);
      cleared.addAll(group.frame.slots);
      // Distinct component ids. The slot filter keeps frame order within each component.
      for (var component : new HashSet<>(group.components.values())) {
        List<FormationLayout.Slot> slots = group.frame.slots.stream()
            .filter(slot -> component.equals(group.components.get(slot.memberId())))
            .toList();
        if (slots.isEmpty()) continue;
        var id = UUID.randomUUID();
        try {
          MovementService.startFormation(owner, id, slots);
        } catch (IllegalArgumentException | IllegalStateException unavailable) {
          continue;
        }
        var center = slots.stream()
            .map(FormationLayout.Slot::target)
            .reduce(Vec3.f_82478_, Vec3::m_82549_)
            .m_82490_(1D / slots.size());
        groups.put(
            id,
            new Group(
                id,
                owner,
                new Frame(group.frame.spec, center, slots)));
      }
    }
    return new FormationResponse(
        request.requestId(), true, "combined_dissolved", cleared);
  }

  /**
   * Turns a frame's slots by the difference between the new yaw and the frame's yaw, and places
   * the offsets around center, so the shape can also move. Heights of offsets are kept. For
   * example, frame yaw 0, target yaw 90 and offset (1, 0, 0) give cos 0 and sin 1, so the new
   * offset is (0, 0, 1) and each slot yaw grows by 90.
   */
  private static List<FormationLayout.Slot> rotate(
      Frame frame, Vec3 center, float yaw) {
    double angle = Math.toRadians(yaw - frame.spec.yaw());
    double sin = Math.sin(angle);
    double cos = Math.cos(angle);
    return frame.slots.stream()
        .map(slot -> {
          var offset = slot.target().m_82546_(frame.anchor);
          return new FormationLayout.Slot(
              slot.memberId(),
              center.m_82520_(
                  offset.f_82479_ * cos - offset.f_82481_ * sin,
                  offset.f_82480_,
                  offset.f_82479_ * sin + offset.f_82481_ * cos),
              slot.yaw() + yaw - frame.spec.yaw());
        })
        .toList();
  }

  /**
   * Runs once per server tick over all groups in insertion order. A group is released if its owner
   * is unavailable or left the group's dimension. Members that lost control or their lease are
   * then dropped, speed is refreshed during a regrouping march, and a finished gathering phase
   * turns into the march. The next queued frame starts once the current one is held, and arrived
   * is sent when nothing remains. Entries are removed through the iterator, so release or filter
   * clears the member index first.
   */
  public static void tick(MinecraftServer server) {
    var groups = groups(server);
    var iterator = groups.values().iterator();
    while (iterator.hasNext()) {
      var group = iterator.next();
      if (!available(group.owner)
          || !group.dimension.equals(group.owner.m_9236_().m_46472_().m_135782_())) {
        release(group);
        iterator.remove();
        continue;
      }
      // A slot stays if its member is still controllable under the captured authority and is
      // either suspended or still holds this group's lease.
      var remaining =
          group.frame.slots.stream()
              .filter(
                  slot -> member(group, slot.memberId()) != null
                      && (group.suspended.contains(slot.memberId())
                          || MovementService.hasFormationLease(
                              group.owner, slot.memberId(), group.id)))
              .toList();
      if (remaining.size() != group.frame.slots.size()) {
        var lost = new HashSet<UUID>(memberIds(group.frame));
        remaining.forEach(slot -> lost.remove(slot.memberId()));
        // Lost members have their lease released. The membership marker is cleared only while it
        // still names this group.
        lost.forEach(id -> {
          MovementService.releaseFormationUnit(group.owner.m_284548_(), id, group.id);
          var entity = group.owner.m_284548_().m_8791_(id);
          if (entity != null && group.id.equals(FormationNetwork.group(entity))) {
            FormationNetwork.membership(entity, null);
          }
        });
        filter(group, lost);
      }
      if (group.frame.slots.isEmpty()) {
        iterator.remove();
        continue;
      }
      // A group whose members are all suspended stays registered but takes no further steps.
      if (group.activeSlots.isEmpty()) continue;
      // While a regrouping march is under way, neither gathering nor arrived, speeds are refreshed
      // every tick.
      if (group.marchCenter == null && group.frame.regroup && !group.arrivalReported) {
        MovementService.refreshFormationSpeed(group.owner, group.id, group.activeSlots);
      }
      // Gathering is over once everyone is in place or the preparation time has run out.
      if (group.marchCenter != null
          && (prepared(group)
              || group.owner.m_284548_().m_46467_() - group.preparationStartedAt
                  >= PREPARATION_TICKS)) {
        // Gathering is over, so active members are retargeted from gathering slots to the final
        // slots, resolved again against current terrain. Responses sent from tick carry request id
        // -1.
        var nextSlots = resolve(group, activeSlots(group, group.frame.slots));
        if (nextSlots == null) {
          release(group);
          iterator.remove();
          FormationNetwork.sendResponse(
              group.owner,
              new FormationResponse(-1L, false, "invalid_terrain", List.of()));
          continue;
        }
        try {
          MovementService.retargetFormation(group.owner, group.id, nextSlots);
          group.activeSlots = nextSlots;
          group.marchCenter = null;
          // continue skips the queue and arrival checks, so the march and the next frame never
          // start in the same tick.
          continue;
        } catch (IllegalArgumentException | IllegalStateException invalid) {
          release(group);
          iterator.remove();
          continue;
        }
      }
      // The next frame waits until every active member holds its slot with its lease and is not
      // combat-paused.
      if (!group.pending.isEmpty() && holding(group)) {
        for (var slot : group.frame.slots) {
          var entity = group.owner.m_284548_().m_8791_(slot.memberId());
          if (entity instanceof Mob mob) {
            // CombatService is told about every frame slot whose entity is a mob, suspended
            // members included.
            CombatService.formationFrameFinished(mob, group.frame.anchor);
          }
        }
        FormationNetwork.sendResponse(
            group.owner,
            new FormationResponse(
                -1L, true, "waypoint_reached", group.frame.slots));
        var next = group.pending.removeFirst();
        // Resolved once to check that all active members are usable and to measure them in slot
        // order; the frame is planned again below.
        var resolved = resolve(group, activeSlots(group, next.slots));
        if (resolved == null) {
          release(group);
          iterator.remove();
          FormationNetwork.sendResponse(
              group.owner,
              new FormationResponse(
                  -1L, false, "invalid_terrain", List.of()));
          continue;
        }
        try {
          var members = new ArrayList<FormationLayout.Member>();
          for (var slot : resolved) {
            var driver = member(group, slot.memberId());
            MountService.travelBounds(driver, driver.m_20182_());
            var unit =
                (Mob) group.owner.m_284548_().m_8791_(slot.memberId());
            members.add(
                layoutMember(slot.memberId(), unit, driver, false));
          }
          var center = members.stream()
              .map(FormationLayout.Member::current)
              .reduce(Vec3.f_82478_, Vec3::m_82549_)
              .m_82490_(1D / members.size());
          // Same regroup rule as execute, using the current centroid against the queued anchor.
          boolean regroup =
              next.regroup
                  && members.size() > 1
                  && center.m_82546_(next.anchor).m_165925_() > 0.25D;
          var preparationCenter = center;
          // A regrouping frame is turned to face from the current centroid toward its anchor; a
          // plain frame keeps its queued yaw.
          var facing = next.regroup
              ? facingToward(next.spec, center, next.anchor)
              : next.spec;
          var grouped =
              rotate(next, regroup ? preparationCenter : next.anchor, facing.yaw());
          var intended = regroup
              ? translate(
                  new Frame(facing, preparationCenter, grouped), next.anchor)
              : grouped;
          var destination = resolve(group, activeSlots(group, intended));
          // When regrouping, members first head for the rotated shape recentered on their current
          // centroid.
          var initial = regroup
              ? resolve(
                  group,
                  centerPreparation(activeSlots(group, grouped), preparationCenter))
              : destination;
          // Throwing reaches the catch below, so bad terrain here ends the group with the
          // unavailable reason.
          if (destination == null || initial == null) {
            throw new IllegalArgumentException("Invalid regrouping terrain");
          }
          MovementService.retargetFormation(group.owner, group.id, initial, false);
          // mergeResolved keeps terrain-resolved targets for active members and the intended
          // targets for suspended ones, so every member keeps a slot in the frame.
          group.frame = new Frame(
              facing,
              next.anchor,
              mergeResolved(intended, destination),
              next.regroup);
          group.activeSlots = initial;
          if (regroup) {
            group.beginPreparation(preparationCenter);
          } else {
            group.marchCenter = null;
          }
          group.arrivalReported = false;
          FormationNetwork.sendResponse(
              group.owner,
              new FormationResponse(-1L, true, "moving", destination));
        } catch (IllegalArgumentException | IllegalStateException unavailable) {
          release(group);
          iterator.remove();
          FormationNetwork.sendResponse(
              group.owner,
              new FormationResponse(-1L, false, "unavailable", List.of()));
        }
      }
      // Sent once per frame: arrivalReported blocks repeats until a new frame, a face or an
      // altitude refresh resets it.
      if (group.marchCenter == null
          && group.pending.isEmpty()
          && !group.arrivalReported
          && holding(group)) {
        group.arrivalReported = true;
        MovementService.clearFormationSpeed(
            group.owner, group.id, group.activeSlots);
        FormationNetwork.sendResponse(
            group.owner,
            new FormationResponse(-1L, true, "arrived", group.frame.slots));
      }
    }
  }

  /**
   * Lists the moves a unit still has ahead in its first group owned by owner: one move to the
   * anchor of each regrouping frame, current frame first, then queued frames in order. Suspended
   * units, and groups that have arrived with nothing queued, yield no route. Frames that don't
   * regroup add no move.
   */
  public static List<MovementOrder> route(ServerPlayer owner, UUID unitId) {
    for (var group : groups(owner.f_8924_).forMember(unitId)) {
      if (group.owner != owner) continue;
      if (group.suspended.contains(unitId)) return List.of();
      if (group.arrivalReported && group.pending.isEmpty()) return List.of();
      var result = new ArrayList<MovementOrder>();
      for (var frame : Stream.concat(Stream.of(group.frame), group.pending.stream()).toList()) {
        if (frame.regroup) result.add(MovementOrder.move(frame.anchor));
      }
      return List.copyOf(result);
    }
    return List.of();
  }

  /**
   * Union of member ids of every group containing the mob's command unit, whatever the owner, in
   * index order; empty when the unit is in no group.
   */
  public static Set<UUID> members(Mob mob) {
    var unit = MountService.commandUnit(mob);
    var result = new LinkedHashSet<UUID>();
    for (var group : groups(UnitService.requireServer(mob).m_7654_()).forMember(unit.m_20148_())) {
      result.addAll(memberIds(group.frame));
    }
    return Set.copyOf(result);
  }

  /**
   * Views of the player's groups that share any member with the current selection. holding is true
   * only when gathering is over and every active member holds its slot.
   */
  public static List<GroupView> status(ServerPlayer player) {
    var selected = SelectionService.snapshot(player).state().selected();
    var normalized = MountService.commandIds(player, selected);
    return groups(player.m_284548_().m_7654_()).values().stream()
        .filter(group -> group.owner == player
            && group.frame.slots.stream()
                .anyMatch(slot -> normalized.contains(slot.memberId())))
        .map(group -> new GroupView(
            group.id,
            group.frame.spec,
            group.frame.anchor,
            group.frame.slots,
            group.pending.size(),
            group.marchCenter == null && holding(group)))
        .toList();
  }

  /**
   * True when some group containing the unit has finished gathering, is fully held, and the unit
   * itself holds its own slot.
   */
  public static boolean isSettled(Mob mob) {
    var unit = MountService.commandUnit(mob);
    for (var group : groups(UnitService.requireServer(mob).m_7654_())
        .forMember(unit.m_20148_())) {
      if (group.marchCenter == null && holding(group)) {
        var slot = group.frame.members.get(unit.m_20148_());
        if (slot != null && holding(group, slot)) return true;
      }
    }
    return false;
  }

  /**
   * Drops a cached holding result when a mob moves during the same tick in which it was observed.
   * Any group that cached true this tick and whose slot for this mob is no longer held loses its
   * cache. SERVERS is read directly, so no map is ever created here. Calls that fail the level or
   * server check return early, and so do calls in other ticks.
   */
  public static void positionChanged(Mob mob) {
    if (!(mob.m_9236_() instanceof ServerLevel level) || !level.m_7654_().m_18695_()) {
      return;
    }
    var groups = SERVERS.get(level.m_7654_());
    if (groups == null || groups.observedTick != level.m_7654_().m_129921_()) {
      return;
    }
    // Observation entries exist both for units and for their driving mobs.
    var observed = groups.observed.get(mob);
    if (observed == null) return;
    for (var entry : observed.entrySet()) {
      var group = entry.getKey();
      if (group.holdingTick == groups.observedTick
          && !holding(group, entry.getValue())) {
        group.holdingTick = Long.MIN_VALUE;
      }
    }
  }

  /**
   * Clears the holding cache of every group listing the mob as member, and of groups where it was
   * observed as a driving mob, so the next holding call scans again.
   */
  public static void readinessChanged(Mob mob) {
    if (!(mob.m_9236_() instanceof ServerLevel level) || !level.m_7654_().m_18695_()) {
      return;
    }
    var groups = SERVERS.get(level.m_7654_());
    if (groups == null) return;
    for (var group : groups.forMember(mob.m_20148_())) {
      group.holdingTick = Long.MIN_VALUE;
    }
    var observed = groups.observed.get(mob);
    if (observed != null) {
      observed.keySet().forEach(group -> group.holdingTick = Long.MIN_VALUE);
    }
  }

  /**
   * Looks at the first non-gathering group that has a slot for the unit. It is true when the unit
   * holds that group's lease, is not combat-paused and its driving mob has arrived at the slot
   * target. Groups still gathering are skipped. Unlike holding, the captured authority is not
   * checked.
   */
  public static boolean isFinalPosition(Mob mob) {
    var unit = MountService.commandUnit(mob);
    var driver = MountService.drivingMob(unit);
    for (var group : groups(UnitService.requireServer(mob).m_7654_())
        .forMember(unit.m_20148_())) {
      if (group.marchCenter != null) continue;
      var slot = group.frame.members.get(unit.m_20148_());
      if (slot != null) {
        return MovementService.hasFormationLease(group.owner, unit.m_20148_(), group.id)
            && !MovementService.isCombatPaused(unit)
            && arrived(driver, slot.target());
      }
    }
    return false;
  }

  /**
   * changed holds ids of driving mobs. Speeds are refreshed only for marching regrouping groups
   * with an affected active member.
   */
  public static void refreshMovementSpeeds(ServerPlayer owner, Set<UUID> changed) {
    if (changed.isEmpty()) return;
    for (var group : groups(owner.f_8924_).values()) {
      if (group.owner == owner
          && group.marchCenter == null
          && group.frame.regroup
          && !group.arrivalReported
          && group.activeSlots.stream().anyMatch(slot -> {
            var entity = owner.m_284548_().m_8791_(slot.memberId());
            return entity instanceof Mob mob
                && changed.contains(MountService.drivingMob(mob).m_20148_());
          })) {
        MovementService.refreshFormationSpeed(owner, group.id, group.activeSlots);
      }
    }
  }

  /**
   * Resolves current, active and queued slots of each owner group that contains a changed member
   * against terrain again. Any failure releases and drops the group. The boolean passed to
   * retargetFormation is true only during a regrouping march.
   */
  public static void refreshFlightAltitude(ServerPlayer owner, Set<UUID> changed) {
    if (changed.isEmpty()) return;
    var iterator = groups(owner.f_8924_).values().iterator();
    while (iterator.hasNext()) {
      var group = iterator.next();
      if (group.owner != owner
          || group.frame.slots.stream().noneMatch(slot -> changed.contains(slot.memberId()))) {
        continue;
      }
      var finalSlots = resolve(group, group.frame.slots);
      var active = resolve(group, group.activeSlots);
      if (finalSlots == null || active == null) {
        release(group);
        iterator.remove();
        continue;
      }
      // Queued frames are collected first, so the group is changed only after every frame
      // resolves.
      var nextFrames = new ArrayList<Frame>();
      var valid = true;
      for (var frame : group.pending) {
        var next = resolve(group, frame.slots);
        if (next == null) {
          valid = false;
          break;
        }
        nextFrames.add(
            new Frame(
                frame.spec, frame.anchor, next, frame.regroup));
      }
      if (!valid) {
        release(group);
        iterator.remove();
        continue;
      }
      try {
        MovementService.retargetFormation(
            owner,
            group.id,
            active,
            group.marchCenter == null && group.frame.regroup && !group.arrivalReported);
        group.frame =
            new Frame(
                group.frame.spec,
                group.frame.anchor,
                finalSlots,
                group.frame.regroup);
        group.activeSlots = active;
        group.pending.clear();
        group.pending.addAll(nextFrames);
      } catch (IllegalArgumentException | IllegalStateException invalid) {
        release(group);
        iterator.remove();
      }
    }
  }

  /**
   * Releases and removes every group whose owner has this player's UUID. Comparing UUIDs rather
   * than instances also clears groups held by an older player object of the same account.
   */
  public static void cancelOwner(ServerPlayer player) {
    groups(player.m_284548_().m_7654_())
        .values()
        .removeIf(
            group -> {
              if (!group.owner.m_20148_().equals(player.m_20148_())) return false;
              release(group);
              return true;
            });
  }

  /**
   * True when any group with the unit is regrouping toward an anchor whose squared distance
   * measure to destination is below 1.0E-8, i.e. within 0.0001.
   */
  public static boolean isCurrentMarchDestination(Mob mob, Vec3 destination) {
    var unit = MountService.commandUnit(mob);
    for (var group : groups(UnitService.requireServer(mob).m_7654_())
        .forMember(unit.m_20148_())) {
      if (group.frame.regroup && group.frame.anchor.m_82557_(destination) < 1.0E-8) {
        return true;
      }
    }
    return false;
  }

  /**
   * Stops the selected, still-controllable members of the owner's groups without dissolving the
   * groups. They are marked suspended, and their speed override and lease are released. Their
   * membership marker keeps the group id, and face later restarts the whole group when it has
   * suspended members. When no active member remains, the group drops its queue and counts as
   * arrived. Returns the ids handled.
   */
  public static Set<UUID> cancelCurrent(
      ServerPlayer owner, List<UUID> selected) {
    var handled = new HashSet<UUID>();
    for (var group : groups(owner.f_8924_).values()) {
      if (group.owner != owner) continue;
      var stopped = group.frame.slots.stream()
          .map(FormationLayout.Slot::memberId)
          .filter(selected::contains)
          .filter(id -> member(owner, id) != null)
          .toList();
      if (stopped.isEmpty()) continue;
      group.suspended.addAll(stopped);
      MovementService.clearFormationSpeed(
          owner,
          group.id,
          group.activeSlots.stream()
              .filter(slot -> stopped.contains(slot.memberId()))
              .toList());
      group.activeSlots = activeSlots(group, group.activeSlots);
      if (group.activeSlots.isEmpty()) {
        group.pending.clear();
        group.marchCenter = null;
        group.arrivalReported = true;
      }
      stopped.forEach(
          id -> {
            MovementService.releaseFormationUnit(
                owner.m_284548_(), id, group.id);
            FormationNetwork.membership(owner.m_284548_().m_8791_(id), group.id);
          });
      handled.addAll(stopped);
    }
    return Set.copyOf(handled);
  }

  /**
   * Drops suspended members; the order of the remaining slots is kept.
   */
  private static List<FormationLayout.Slot> activeSlots(Group group, List<FormationLayout.Slot> slots) {
    return slots.stream()
        .filter(slot -> !group.suspended.contains(slot.memberId()))
        .toList();
  }

  /**
   * Swaps in the resolved slot for each member that has one. Other members, such as suspended
   * ones, keep their intended slot, and intended order is kept.
   */
  private static List<FormationLayout.Slot> mergeResolved(
      List<FormationLayout.Slot> intended, List<FormationLayout.Slot> resolved) {
    var targets = new HashMap<UUID, FormationLayout.Slot>();
    resolved.forEach(slot -> targets.put(slot.memberId(), slot));
    return intended.stream()
        .map(slot -> targets.getOrDefault(slot.memberId(), slot))
        .toList();
  }

  /**
   * Releases every group of a stopping server and forgets its map.
   */
  public static void stop(MinecraftServer server) {
    var groups = SERVERS.remove(server);
    if (groups != null) groups.values().forEach(FormationService::release);
  }

  /**
   * Checks members against the owner's current control.
   */
  private static List<FormationLayout.Slot> resolve(
      ServerPlayer player, List<FormationLayout.Slot> planned) {
    return resolve(player, planned, id -> member(player, id));
  }

  /**
   * Checks members against the authority captured when the group was built.
   */
  private static List<FormationLayout.Slot> resolve(Group group, List<FormationLayout.Slot> planned) {
    return resolve(group.owner, planned, id -> member(group, id));
  }

  /**
   * Snaps each planned target to terrain for its member, keeping order, id and yaw. It returns
   * null, never a partial list, when any member is missing, unsupported or has no resolved target.
   * The search range comes from FORMATION_GROUND_SEARCH.
   */
  private static List<FormationLayout.Slot> resolve(
      ServerPlayer player,
      List<FormationLayout.Slot> planned,
      Function<UUID, Mob> lookup) {
    var slots = new ArrayList<FormationLayout.Slot>();
    for (var slot : planned) {
      var mob = lookup.apply(slot.memberId());
      if (mob == null || !NavigationController.assess(mob).supported()) return null;
      var target = FormationTerrain.resolve(
          player,
          mob,
          slot.target(),
          List.of(),
          HyrmConfig.FORMATION_GROUND_SEARCH.get());
      if (target.isEmpty()) return null;
      slots.add(new FormationLayout.Slot(slot.memberId(), target.get(), slot.yaw()));
    }
    return List.copyOf(slots);
  }

  /**
   * Removes ids from every group of player. When release is set, their leases are released and
   * markers cleared first. Groups left with no slots are dropped.
   */
  private static void detach(
      Map<UUID, Group> groups, ServerPlayer player, Set<UUID> ids, boolean release) {
    groups.values()
        .removeIf(
            group -> {
              if (group.owner != player) return false;
              if (release) {
                ids.stream()
                    .filter(memberIds(group.frame)::contains)
                    .forEach(
                        id -> {
                          MovementService.releaseFormationUnit(
                              player.m_284548_(), id, group.id);
                          var entity =
                              player.m_284548_().m_8791_(id);
                          if (entity != null) {
                            FormationNetwork.membership(entity, null);
                          }
                        });
              }
              filter(group, ids);
              return group.frame.slots.isEmpty();
            });
  }

  /**
   * Removes ids from the group's index entries, suspension set, frame, active slots and each
   * queued frame. The deque is rebuilt because frames are records replaced by copies.
   */
  private static void filter(Group group, Set<UUID> removed) {
    var groups = SERVERS.get(group.owner.f_8924_);
    if (groups != null) groups.removeMembers(group, removed);
    group.suspended.removeAll(removed);
    group.frame = without(group.frame, removed);
    group.activeSlots =
        group.activeSlots.stream()
            .filter(slot -> !removed.contains(slot.memberId()))
            .toList();
    var pending = group.pending.stream()
        .map(frame -> without(frame, removed))
        .toList();
    group.pending.clear();
    group.pending.addAll(pending);
  }

  /**
   * Copy without the removed members, keeping spec, anchor and regroup.
   */
  private static Frame without(Frame frame, Set<UUID> removed) {
    return new Frame(
        frame.spec,
        frame.anchor,
        frame.slots.stream()
            .filter(slot -> !removed.contains(slot.memberId()))
            .toList(),
        frame.regroup);
  }

  /**
   * Key set of the frame's index, so a repeated slot id counts once.
   */
  private static Set<UUID> memberIds(Frame frame) {
    return frame.members.keySet();
  }

  /**
   * Whether every active member stands at its slot. A positive result is cached for the current
   * tick and the members are recorded so that a later move in the same tick can invalidate it.
   */
  private static boolean holding(Group group) {
    // With no active members there is nothing to hold, so the result is always false.
    if (group.activeSlots.isEmpty()) return false;
    long tick = group.owner.f_8924_.m_129921_();
    // Cache hit needs the same tick and the very same frame and active-slot objects; reassigning
    // either one misses.
    if (group.holdingTick == tick
        && group.holdingFrame == group.frame
        && group.holdingSlots == group.activeSlots) {
      return true;
    }
    // Fast negative: if the active list is unchanged and the slot that blocked last time is still
    // not held, a full scan is skipped.
    if (group.holdingSlots == group.activeSlots
        && group.holdingBlocker != null
        && !holding(group, group.holdingBlocker)) {
      return false;
    }
    // Records which list the stored blocker belongs to.
    group.holdingSlots = group.activeSlots;
    for (var slot : group.activeSlots) {
      if (!holding(group, slot)) {
        group.holdingBlocker = slot;
        return false;
      }
    }
    group.holdingBlocker = null;
    group.holdingTick = tick;
    group.holdingFrame = group.frame;
    var groups = groups(group.owner.f_8924_);
    // The observed map is reset lazily on the first success in a new tick.
    if (groups.observedTick != tick) {
      groups.observed.clear();
      groups.observedTick = tick;
    }
    // Both unit and driving mob are observed, so positionChanged reacts to a move of either.
    for (var slot : group.activeSlots) {
      var entity = group.owner.m_284548_().m_8791_(slot.memberId());
      if (entity instanceof Mob unit) {
        groups.observe(unit, group, slot);
        groups.observe(MountService.drivingMob(unit), group, slot);
      }
    }
    return true;
  }

  /**
   * A slot is held when its member is controllable under the captured authority, holds this
   * group's lease, is not combat-paused and has arrived.
   */
  private static boolean holding(Group group, FormationLayout.Slot slot) {
    var mob = member(group, slot.memberId());
    return mob != null
        && MovementService.hasFormationLease(group.owner, slot.memberId(), group.id)
        && !MovementService.isCombatPaused(mob)
        && arrived(mob, slot.target());
  }

  /**
   * Gathering counts as done when every active member is either combat-paused or at its gathering
   * slot. A missing member blocks it, and so does an empty active list.
   */
  private static boolean prepared(Group group) {
    if (group.activeSlots.isEmpty()) return false;
    for (var slot : group.activeSlots) {
      var mob = member(group, slot.memberId());
      if (mob == null
          || !MovementService.isCombatPaused(mob)
              && !arrived(mob, slot.target())) {
        return false;
      }
    }
    return true;
  }

  /**
   * The target is first adjusted for water depth or flight altitude. A leased-destination answer
   * from the navigation controller wins; otherwise distance is compared with
   * FORMATION_ARRIVAL_DISTANCE. Direct flyers and swimmers use full 3D distance, and others use
   * planar distance plus at most 0.6 blocks of height. For example, with radius 1, an offset of
   * 0.8 on x and 0.5 on y passes on ground (0.64 ≤ 1, 0.5 ≤ 0.6).
   */
  private static boolean arrived(Mob mob, Vec3 target) {
    target = WaterDepth.active(mob)
        ? WaterDepth.target(mob, target)
        : FlightAltitude.target(mob, target);
    var leased = NavigationController.atLeasedDestination(mob, target);
    if (leased.isPresent()) {
      return leased.get();
    }
    var delta = mob.m_20182_().m_82546_(target);
    double radius = MovementService.FORMATION_ARRIVAL_DISTANCE;
    return NavigationController.usesDirectFlight(mob) || WaterDepth.active(mob)
        ? delta.m_82556_() <= radius * radius
        : delta.m_165925_() <= radius * radius && Math.abs(delta.f_82480_) <= 0.6D;
  }

  /**
   * Yaw pointing from start to end, keeping shape, columns and gap. Points closer than a squared
   * measure of 1.0E-6 keep the current yaw. For example, end 5 blocks along +z gives atan2(-0, 5)
   * = 0 degrees, and 3 blocks along -x gives atan2(3, 0) = 90 degrees.
   */
  private static FormationSpec facingToward(
      FormationSpec current, Vec3 start, Vec3 end) {
    var direction = end.m_82546_(start);
    float yaw = direction.m_165925_() < 1.0E-6D
        ? current.yaw()
        : (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
    return new FormationSpec(
        current.shape(), current.columns(), current.gap(), yaw);
  }

  /**
   * Shifts every slot by center minus the frame's anchor. For example, anchor (0, 64, 0) and
   * center (10, 64, 5) add (10, 0, 5) to each target.
   */
  private static List<FormationLayout.Slot> translate(Frame frame, Vec3 center) {
    var shift = center.m_82546_(frame.anchor);
    return frame.slots.stream()
        .map(slot -> new FormationLayout.Slot(
            slot.memberId(), slot.target().m_82549_(shift), slot.yaw()))
        .toList();
  }

  /**
   * Shifts slots so their mean lands on currentCenter. For example, slots averaging (20, 64, 0)
   * with members centered at (0, 64, 0) all move by (-20, 0, 0).
   */
  private static List<FormationLayout.Slot> centerPreparation(
      List<FormationLayout.Slot> slots, Vec3 currentCenter) {
    var plannedCenter =
        slots.stream()
            .map(FormationLayout.Slot::target)
            .reduce(Vec3.f_82478_, Vec3::m_82549_)
            .m_82490_(1D / slots.size());
    var shift = currentCenter.m_82546_(plannedCenter);
    return slots.stream()
        .map(slot -> new FormationLayout.Slot(
            slot.memberId(), slot.target().m_82549_(shift), slot.yaw()))
        .toList();
  }

  /**
   * Suspended members are exempt, since their lease was released on purpose.
   */
  private static boolean leasesIntact(Group group) {
    return group.frame.slots.stream()
        .allMatch(
            slot -> group.suspended.contains(slot.memberId())
                || MovementService.hasFormationLease(
                    group.owner, slot.memberId(), group.id));
  }

  /**
   * Clears index and observation entries, then releases every frame slot's lease and clears
   * markers. The caller still removes the group from the map.
   */
  private static void release(Group group) {
    var groups = SERVERS.get(group.owner.f_8924_);
    if (groups != null) groups.removeMembers(group, memberIds(group.frame));
    group.frame.slots.forEach(
        slot -> {
          MovementService.releaseFormationUnit(
              group.owner.m_284548_(), slot.memberId(), group.id);
          var entity =
              group.owner.m_284548_().m_8791_(slot.memberId());
          if (entity != null) FormationNetwork.membership(entity, null);
        });
  }

  /**
   * Measures a member for layout. Width and height come from the driver's travel bounds, or, for
   * drag layouts of native combat units, from the larger of unit and driver hitbox sizes. Spacing
   * is the native unit's desired formation distance, or 1.0 otherwise. orElseThrow throws when the
   * unit does not resolve.
   */
  private static FormationLayout.Member layoutMember(
      UUID id, Mob unit, Mob driver, boolean drag) {
    var bounds = MountService.travelBounds(driver, driver.m_20182_());
    boolean nativeDrag = drag && unit instanceof BaseCombatEntity;
    double width =
        nativeDrag
            ? Math.max(unit.m_20205_(), driver.m_20205_())
            : Math.max(bounds.m_82362_(), bounds.m_82385_());
    double height =
        nativeDrag ? Math.max(unit.m_20206_(), driver.m_20206_())
            : bounds.m_82376_();
    double spacing =
        unit instanceof BaseCombatEntity nativeUnit
            ? nativeUnit.getSameFormationDesiredDistance()
            : 1.0;
    return new FormationLayout.Member(
        id,
        width,
        driver.m_20182_(),
        UnitService.resolve(unit).orElseThrow().identity().category(),
        height,
        spacing);
  }

  /**
   * Returns the driving mob only while the authority captured at group creation still allows the
   * owner to continue; otherwise null.
   */
  private static Mob member(Group group, UUID id) {
    var entity = group.owner.m_284548_().m_8791_(id);
    var authority = group.authority.get(id);
    return entity instanceof Mob mob
            && authority != null
            && authority.mayContinue(group.owner, mob)
        ? MountService.drivingMob(mob)
        : null;
  }

  /**
   * Returns the driving mob of a live, present mob whose unit the owner may control now.
   * Resolution errors count as not owned.
   */
  private static Mob member(ServerPlayer owner, UUID id) {
    var entity = owner.m_284548_().m_8791_(id);
    if (!(entity instanceof Mob mob) || !mob.m_6084_() || mob.m_213877_()) return null;
    try {
      return UnitService.resolve(mob).filter(unit -> unit.canControl(owner.m_20148_())).isPresent()
          ? MountService.drivingMob(mob)
          : null;
    } catch (IllegalArgumentException | IllegalStateException invalid) {
      return null;
    }
  }

  /**
   * A real player must also be the object the server's player list holds for its UUID, so a stale
   * object after reconnecting fails. Fake players skip that check.
   */
  private static boolean available(ServerPlayer player) {
    return player.m_6084_()
        && !player.m_213877_()
        && !player.m_5833_()
        && (player instanceof FakePlayer
            || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player);
  }

  /**
   * Enforces the server thread, then returns this server's map, creating it on first use.
   */
  private static Groups groups(MinecraftServer server) {
    HywCompatibility.requireServerThread(server);
    return SERVERS.computeIfAbsent(server, ignored -> new Groups());
  }

  /**
   * Failure response with no slots, echoing the request id.
   */
  private static FormationResponse reject(
      FormationRequest request, String reason) {
    return new FormationResponse(
        request.requestId(), false, reason, List.of());
  }

  /**
   * Read-only snapshot returned by status; queued counts pending frames.
   */
  public record GroupView(
      UUID groupId,
      FormationSpec spec,
      Vec3 anchor,
      List<FormationLayout.Slot> slots,
      int queued,
      boolean holding) {}

  /**
   * One step of a march: spec, the anchor the shape pivots on, slots in order, whether it
   * regroups, and a member index built from the slots.
   */
  private record Frame(
      FormationSpec spec,
      Vec3 anchor,
      List<FormationLayout.Slot> slots,
      boolean regroup,
      Map<UUID, FormationLayout.Slot> members) {
    Frame(
        FormationSpec spec,
        Vec3 anchor,
        List<FormationLayout.Slot> slots,
        boolean regroup) {
      this(spec, anchor, slots, regroup, index(slots));
    }

    Frame(
        FormationSpec spec,
        Vec3 anchor,
        List<FormationLayout.Slot> slots) {
      this(spec, anchor, slots, false);
    }

    /**
     * For a repeated member id the first slot wins, and iteration follows slot order.
     */
    private static Map<UUID, FormationLayout.Slot> index(
        List<FormationLayout.Slot> slots) {
      var members = new LinkedHashMap<UUID, FormationLayout.Slot>();
      slots.forEach(slot -> members.putIfAbsent(slot.memberId(), slot));
      return Collections.unmodifiableMap(members);
    }
  }

  /** Groups of one server, indexed by member and by the mobs observed holding in the current tick. */
  private static final class Groups extends LinkedHashMap<UUID, Group> {
    /**
     * Member id to the groups listing it, possibly several and from different owners.
     */
    private final Map<UUID, List<Group>> members = new HashMap<>();
    /**
     * Mob to the groups and slots it was seen holding during observedTick, keyed by identity.
     */
    private final Map<Mob, Map<Group, FormationLayout.Slot>> observed =
        new IdentityHashMap<>();
    private long observedTick = Long.MIN_VALUE;

    void observe(Mob mob, Group group, FormationLayout.Slot slot) {
      observed
          .computeIfAbsent(mob, ignored -> new IdentityHashMap<>())
          .put(group, slot);
    }

    /**
     * Empty list for unknown ids, never null.
     */
    List<Group> forMember(UUID memberId) {
      return members.getOrDefault(memberId, List.of());
    }

    /**
     * Replacing an id first removes the old group's index entries, then indexes the new group
     * under each member.
     */
    @Override
    public Group put(UUID id, Group group) {
      var previous = super.put(id, group);
      if (previous != null) {
        removeMembers(previous, memberIds(previous.frame));
      }
      for (UUID memberId : memberIds(group.frame)) {
        members.computeIfAbsent(memberId, ignored -> new ArrayList<>()).add(group);
      }
      return previous;
    }

    @Override
    public Group remove(Object id) {
      var removed = super.remove(id);
      if (removed != null) removeMembers(removed, memberIds(removed.frame));
      return removed;
    }

    /**
     * Also forgets the group in observations and resets its holding cache, so a stale true can't
     * survive a membership change.
     */
    void removeMembers(Group group, Set<UUID> ids) {
      observed.values().forEach(witnesses -> witnesses.remove(group));
      observed.values().removeIf(Map::isEmpty);
      group.holdingTick = Long.MIN_VALUE;
      for (UUID id : ids) {
        var indexed = members.get(id);
        if (indexed == null) continue;
        indexed.remove(group);
        if (indexed.isEmpty()) members.remove(id);
      }
    }
  }

  /**
   * Mutable state of one formation, owned by the server thread.
   */
  private static final class Group {
    final UUID id;
    final ServerPlayer owner;
    /**
     * Dimension at creation; tick releases the group once the owner is elsewhere.
     */
    final ResourceLocation dimension;
    /**
     * Final destination of the current step.
     */
    Frame frame;
    final Deque<Frame> pending = new ArrayDeque<>();
    /**
     * Targets currently leased for non-suspended members: gathering slots while gathering, final
     * slots afterwards.
     */
    List<FormationLayout.Slot> activeSlots;
    /**
     * Non-null only during the gathering phase.
     */
    Vec3 marchCenter;
    boolean arrivalReported;
    /**
     * holdingSlots, holdingBlocker, holdingFrame and holdingTick form the cache used by holding.
     */
    List<FormationLayout.Slot> holdingSlots;
    FormationLayout.Slot holdingBlocker;
    Frame holdingFrame;
    long holdingTick = Long.MIN_VALUE;
    long preparationStartedAt;
    /**
     * Member id to component id for combined groups; null for plain groups.
     */
    Map<UUID, UUID> components;
    /**
     * Captured per member at creation, only for entities that are mobs at that moment.
     */
    final Map<UUID, AcceptedCommand> authority =
        new HashMap<>();
    /**
     * Members that stay in the frame while their lease is released.
     */
    final Set<UUID> suspended = new HashSet<>();

    Group(UUID id, ServerPlayer owner, Frame frame) {
      this.id = id;
      this.owner = owner;
      this.frame = frame;
      this.dimension = owner.m_9236_().m_46472_().m_135782_();
      this.activeSlots = frame.slots;
      for (var slot : frame.slots) {
        var entity = owner.m_284548_().m_8791_(slot.memberId());
        if (entity instanceof Mob mob) {
          authority.put(
              slot.memberId(), AcceptedCommand.capture(owner, mob));
        }
      }
    }

    /**
     * Records the gathering center and the level time, which tick compares with PREPARATION_TICKS.
     */
    void beginPreparation(Vec3 center) {
      marchCenter = center;
      preparationStartedAt = owner.m_284548_().m_46467_();
    }
  }
}
