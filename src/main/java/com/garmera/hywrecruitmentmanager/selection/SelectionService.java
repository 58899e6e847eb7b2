/*
 * Holds each player's unit selection on the server and checks every change against the units the
 * player may control right now. Sessions live in SESSIONS, keyed by server instance and then
 * player UUID; session empties the selection and bumps its revision whenever the player's
 * dimension differs from the stored one. snapshot recomputes the eligible mobs near the player,
 * drops selected UUIDs that are no longer eligible and trims the selection to the configured cap.
 * select, selectedUnits and SquadService all start from that fresh snapshot, and select accepts a
 * change only when the caller's revision matches the current one.
 */
package com.garmera.hywrecruitmentmanager.selection;

import com.garmera.hywrecruitmentmanager.compat.HywCompatibility;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.formation.network.FormationNetwork;
import com.garmera.hywrecruitmentmanager.selection.state.SelectionMode;
import com.garmera.hywrecruitmentmanager.selection.state.SelectionReducer;
import com.garmera.hywrecruitmentmanager.selection.state.SelectionState;
import com.garmera.hywrecruitmentmanager.unit.ArmyUnit;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class SelectionService {
    /**
     * IdentityHashMap compares servers by reference, so each server instance gets its own player
     * map, which stop removes.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS =
            new IdentityHashMap<>();

    private SelectionService() {
    }

    public static SelectionSnapshot snapshot(ServerPlayer player) {
        Session session = session(player);
        List<SelectionSnapshot.Entry> eligible = eligible(player);
        Set<UUID> valid = eligible.stream()
                .map(SelectionSnapshot.Entry::entityUuid)
                .collect(Collectors.toSet());
        // Prunes the stored selection to the eligible set first, because the SelectionSnapshot
        // constructor rejects any selected UUID that is not eligible.
        session.state = SelectionReducer.retain(session.state, valid);
        // Handles a configured limit lower than the current selection: with a limit of 3 and five
        // selected, a REPLACE keeps the first three in list order.
        if (session.state.selected().size() > HyrmConfig.MAX_SELECTED_UNITS.get()) {
            session.state = SelectionReducer.apply(
                    session.state,
                    SelectionMode.REPLACE,
                    session.state.selected().subList(0, HyrmConfig.MAX_SELECTED_UNITS.get()),
                    HyrmConfig.MAX_SELECTED_UNITS.get());
        }
        return new SelectionSnapshot(session.dimension, session.state, eligible);
    }

    public static SelectionSnapshot select(
            ServerPlayer player,
            ResourceLocation dimension,
            long expectedRevision,
            SelectionMode mode,
            Collection<UUID> candidates) {
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(candidates, "candidates");
        // Checks the fixed SelectionState.MAX_SELECTED before any world lookup; the configured cap
        // is applied later by the reducer.
        if (candidates.size() > SelectionState.MAX_SELECTED) {
            throw new IllegalArgumentException("Too many selection candidates");
        }
        // The dimension and revision checks compare against a freshly rebuilt snapshot, so a
        // request made before a dimension change or another edit is rejected.
        SelectionSnapshot before = snapshot(player);
        if (!before.dimension().equals(dimension)) {
            throw new IllegalArgumentException("Selection belongs to another dimension");
        }
        if (expectedRevision != before.state().revision()) {
            throw new IllegalArgumentException("Selection changed; try again");
        }
        Set<UUID> valid = before.eligible().stream()
                .map(SelectionSnapshot.Entry::entityUuid)
                .collect(Collectors.toSet());
        // One null or ineligible UUID fails the whole request; it is not just dropped.
        for (UUID id : candidates) {
            if (id == null || !valid.contains(id)) {
                throw new IllegalArgumentException(
                        "A unit is unavailable or is not under your control");
            }
        }
        // Expands the request to whole formation groups: each candidate entity found has its
        // FormationNetwork.group collected, and any eligible entity in one of those groups is
        // appended after the original candidates.
        LinkedHashSet<UUID> expanded = new LinkedHashSet<>(candidates);
        Set<UUID> groups = candidates.stream()
                .map(player.m_284548_()::m_8791_)
                .filter(Objects::nonNull)
                .map(FormationNetwork::group)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (!groups.isEmpty()) {
            for (SelectionSnapshot.Entry entry : before.eligible()) {
                Entity entity = player.m_284548_().m_8791_(entry.entityUuid());
                if (entity != null && groups.contains(FormationNetwork.group(entity))) {
                    expanded.add(entry.entityUuid());
                }
            }
        }
        SelectionState after = SelectionReducer.apply(
                before.state(), mode, expanded, HyrmConfig.MAX_SELECTED_UNITS.get());
        // Earlier in this call snapshot already ran session for this player, so this returns the
        // same session object.
        session(player).state = after;
        return new SelectionSnapshot(before.dimension(), after, before.eligible());
    }

    /**
     * Resolves each selected UUID to an ArmyUnit in selection order, skipping entities that are
     * not found or that this player can no longer control.
     */
    public static List<ArmyUnit> selectedUnits(ServerPlayer player) {
        SelectionSnapshot current = snapshot(player);
        List<ArmyUnit> units = new ArrayList<>();
        for (UUID id : current.state().selected()) {
            Entity entity = player.m_284548_().m_8791_(id);
            if (entity != null) {
                UnitService.resolve(entity)
                        .filter(unit -> unit.canControl(player.m_20148_()))
                        .ifPresent(units::add);
            }
        }
        return List.copyOf(units);
    }

    /**
     * Empties the selection and bumps the revision; Math.incrementExact throws ArithmeticException
     * instead of wrapping at Long.MAX_VALUE.
     */
    public static void clear(ServerPlayer player) {
        Session session = session(player);
        session.state = new SelectionState(
                Math.incrementExact(session.state.revision()), List.of());
    }

    public static void forget(ServerPlayer player) {
        HywCompatibility.requireServerThread(player.m_284548_().m_7654_());
        Map<UUID, Session> players = SESSIONS.get(player.m_284548_().m_7654_());
        if (players != null) {
            players.remove(player.m_20148_());
        }
    }

    public static void stop(MinecraftServer server) {
        HywCompatibility.requireServerThread(server);
        SESSIONS.remove(server);
    }

    private static Session session(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        net.minecraft.server.MinecraftServer server = player.m_284548_().m_7654_();
        HywCompatibility.requireServerThread(server);
        // A new session starts in the current dimension at revision 0; an existing one from
        // another dimension is emptied with a bumped revision, so requests carrying the old
        // revision fail.
        ResourceLocation dimension = player.m_9236_().m_46472_().m_135782_();
        Session session = SESSIONS
                .computeIfAbsent(server, ignored -> new HashMap<>())
                .computeIfAbsent(player.m_20148_(), ignored -> new Session(dimension));
        if (!session.dimension.equals(dimension)) {
            session.dimension = dimension;
            session.state = new SelectionState(
                    Math.incrementExact(session.state.revision()), List.of());
        }
        return session;
    }

    private static List<SelectionSnapshot.Entry> eligible(ServerPlayer player) {
        // A player for whom m_6084_ is false, or m_5833_ is true, gets no eligible units.
        if (!player.m_6084_() || player.m_5833_()) {
            return List.of();
        }
        double range = HyrmConfig.SELECTION_RANGE.get();
        // The box query is narrowed by the filter to a true sphere of radius range, compared as
        // squared distance, and to mobs that either carry the hyw_recruitment_manager:unit
        // persistent tag or are a BaseCombatEntity.
        List<Mob> mobs = player.m_284548_().m_6443_(Mob.class,
                player.m_20191_().m_82400_(range),
                mob -> mob.m_6084_()
                        && !mob.m_213877_()
                        && mob.m_20280_(player) <= range * range
                        && (mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                        || mob instanceof BaseCombatEntity));
        // Nearest first with UUID as a tiebreak, so equal distances still give a stable order and
        // the MAX_ELIGIBLE cut keeps the closest mobs.
        mobs.sort(Comparator.comparingDouble((Mob mob) -> mob.m_20280_(player))
                .thenComparing((Function<Mob, UUID>) Entity::m_20148_));
        List<SelectionSnapshot.Entry> result = new ArrayList<>();
        for (Mob mob : mobs) {
            try {
                // Enrollment is attempted before resolving, so any change it makes to the mob is
                // seen by the control check that follows.
                UnitService.enrollControllableNative(mob, player);
                if (UnitService.resolve(mob)
                        .filter(unit -> unit.canControl(player.m_20148_()))
                        .isEmpty()) {
                    continue;
                }
                UnitIdentity identity = UnitService.readIdentity(mob).orElseThrow();
                result.add(new SelectionSnapshot.Entry(
                        mob.m_19879_(), mob.m_20148_(), identity.category()));
                if (result.size() == SelectionSnapshot.MAX_ELIGIBLE) {
                    break;
                }
            } catch (IllegalArgumentException | IllegalStateException ignored) {
                // Mobs that cannot be enrolled or read are skipped rather than
                // aborting eligibility generation.
            }
        }
        return List.copyOf(result);
    }

    private static final class Session {
        private ResourceLocation dimension;
        /**
         * A session starts at revision 0 with nothing selected.
         */
        private SelectionState state = new SelectionState(0L, List.of());

        private Session(ResourceLocation dimension) {
            this.dimension = dimension;
        }
    }
}
