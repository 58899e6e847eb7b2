/*
 * Mirrors a server-owned unit selection on the client and keeps it in step with the free-camera
 * SelectionHandler's list. Each server snapshot arrives through accept, which records the eligible
 * units by UUID and numeric id. captureLocalIntent turns local edits in the handler list into a
 * managed UUID list, and flush sends it, with at most one request in flight. When nothing is
 * pending or queued, applyAuthoritative writes the server's selection back into the handler list
 * and keeps entries the server never managed. A client tick drives this loop, and a dimension
 * change or logout clears all state.
 */
package com.garmera.hywrecruitmentmanager.selection.client;

import com.garmera.hywrecruitmentmanager.formation.network.FormationNetwork;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.selection.network.SelectionNetwork;
import com.garmera.hywrecruitmentmanager.selection.state.SelectionState;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.client.network.ClientPacketHandler;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class ClientSelection {
    /**
     * Latest accepted server snapshot, or null before the first one; capture, flush and apply all
     * do nothing while it is null.
     */
    private static SelectionSnapshot authoritative;
    /**
     * Maps each UUID in the current snapshot to its numeric entity id; it is rebuilt from scratch
     * on each accepted snapshot.
     */
    private static final Map<UUID, Integer> eligible = new HashMap<>();
    private static final Map<UUID, UnitCategory> categories = new HashMap<>();
    /**
     * Unlike eligible, entries survive later snapshots: tick drops one only once its UUID is gone
     * from eligible and its stored id no longer resolves to that UUID. Units that just left
     * management can still be recognised and stripped.
     */
    private static final Map<UUID, Integer> knownManaged = new HashMap<>();
    /**
     * Managed subset as last captured or last written back; a difference from it is what marks a
     * new local intent.
     */
    private static List<UUID> observed = List.of();
    /**
     * Local selection waiting to be sent; null means nothing is queued.
     */
    private static List<UUID> desired;
    /**
     * The one request in flight; later intents wait in desired until accept sees this request's
     * id.
     */
    private static Pending pending;
    /**
     * Survives reset and goes back to 0 only on logout.
     */
    private static long nextRequestId;
    /**
     * nanoTime when the press began, or 0 when no press is tracked.
     */
    private static long dragStartedNanos;
    private static long lastClickNanos;
    /**
     * Managed UUIDs selected when the press began; in queue mode, a click on one of them deselects
     * it instead of adding it.
     */
    private static Set<UUID> dragInitial = Set.of();
    private static List<UUID> saved = List.of();

    private ClientSelection() {}

    /**
     * Folds any local change into the queue and tries to send it, then returns the managed UUIDs
     * now selected as the selection an order is meant for.
     */
    public static List<UUID> orderIntent() {
        captureLocalIntent();
        flush();
        return managedSubset();
    }

    /**
     * Returns the snapshot only when the server has caught up: nothing in flight or queued, no box
     * drag under way, and the server's list equal to intended position by position.
     */
    public static Optional<SelectionSnapshot> readyForOrder(List<UUID> intended) {
        captureLocalIntent();
        flush();
        return authoritative != null && pending == null && desired == null
                && !SelectionHandler.getInstance().isSelecting()
                && authoritative.state().selected().equals(intended)
                ? Optional.of(authoritative) : Optional.empty();
    }

    public static void accept(SelectionSnapshot snapshot, long acknowledgedRequestId) {
        Minecraft mc = Minecraft.m_91087_();
        // Snapshots for a dimension other than the client level's are ignored; one from a
        // different dimension than the stored snapshot first clears everything.
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().equals(snapshot.dimension())) return;
        if (authoritative != null && !authoritative.dimension().equals(snapshot.dimension())) reset();
        // Local edits are captured against the old eligibility and observed list before the
        // snapshot can replace them.
        captureLocalIntent();
        // An older revision does not replace the data but can still acknowledge the pending
        // request; an equal revision is accepted and refreshes the maps.
        if (authoritative == null || snapshot.state().revision() >= authoritative.state().revision()) {
            authoritative = snapshot;
            eligible.clear();
            categories.clear();
            for (SelectionSnapshot.Entry entry : snapshot.eligible()) {
                eligible.put(entry.entityUuid(), entry.entityId());
                categories.put(entry.entityUuid(), entry.category());
                knownManaged.put(entry.entityUuid(), entry.entityId());
            }
        }
        // A stale acknowledgement with another id leaves the current request pending.
        if (pending != null && pending.requestId() == acknowledgedRequestId) pending = null;
        if (!SelectionHandler.getInstance().isSelecting() && pending == null && desired == null) applyAuthoritative();
    }

    /**
     * True only for a Mob with a snapshot in the client level's dimension, whose UUID is in
     * eligible, whose numeric id equals the stored one, and whose id resolves in the level to this
     * very object. Another entity reusing the UUID or the id therefore fails.
     */
    public static boolean isEligible(Entity entity) {
        if (!(entity instanceof Mob) || !entity.m_6084_() || authoritative == null) return false;
        Minecraft mc = Minecraft.m_91087_();
        Integer expectedId = eligible.get(entity.m_20148_());
        return mc.f_91073_ != null && entity.m_9236_() == mc.f_91073_
                && mc.f_91073_.m_46472_().m_135782_().equals(authoritative.dimension())
                && expectedId != null && expectedId == entity.m_19879_()
                && mc.f_91073_.m_6815_(expectedId) == entity;
    }
    /**
     * Checks only the UUID against knownManaged; null yields false.
     */
    public static boolean isKnownManaged(Entity entity) { return entity != null && knownManaged.containsKey(entity.m_20148_()); }

    /**
     * Units without a recorded category fall back to GENERIC.
     */
    public static UnitCategory category(Entity entity) { return categories.getOrDefault(entity.m_20148_(), UnitCategory.GENERIC); }
    /**
     * Resolves each snapshot entry in order, skips ids that now point at another UUID, maps each
     * entry to its command unit and keeps every unit once. Returns empty without a level or
     * snapshot.
     */
    public static List<Entity> eligibleEntities() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return List.of();
        List<Entity> result = new ArrayList<>();
        if (authoritative != null) for (SelectionSnapshot.Entry entry : authoritative.eligible()) {
            Entity entity = mc.f_91073_.m_6815_(entry.entityId());
            if (entity == null || !entry.entityUuid().equals(entity.m_20148_()) || !isEligible(entity)) continue;
            Entity unit = ClientMountSeats.commandUnit(entity);
            if (isEligible(unit) && !result.contains(unit)) result.add(unit);
        }
        return result;
    }

    /**
     * Capturing first makes dragInitial reflect the selection before this press adds anything.
     */
    public static void beginDrag() {
        captureLocalIntent();
        dragStartedNanos = System.nanoTime();
        dragInitial = new HashSet<>(managedSubset());
    }

    /**
     * Only acts during a box drag; box and visibility tests run on the drivingEntity of each
     * eligible non-BaseCombatEntity unit, not the unit itself.
     */
    public static void updateBox(Predicate<Entity> inBox, Predicate<Entity> visible) {
        if (!SelectionHandler.getInstance().isSelecting()) return;
        for (Entity entity : eligibleEntities()) {
            Entity body = ClientMountSeats.drivingEntity(entity);
            if (!(entity instanceof BaseCombatEntity) && inBox.test(body) && visible.test(body)) add(entity);
        }
    }

    /**
     * Example: released 150 ms after beginDrag, this counts as a click and picks one entity;
     * released at 200 ms or later, only the start time is cleared.
     */
    public static void finishClick(Predicate<Entity> onScreen, Predicate<Entity> visible) {
        long now = System.nanoTime();
        // Only a short press (under 200 ms) counts as a click rather than a drag.
        if (dragStartedNanos == 0L || now - dragStartedNanos >= 200_000_000L || !Freecam.isEnabled() || Freecam.getFreeCamera() == null) {
            dragStartedNanos = 0L;
            return;
        }
        HitResult hit = Freecam.getFreeCamera().camPickPrioritizePuppet(200.0, 0.0f);
        if (hit instanceof EntityHitResult entityHit) {
            Entity picked = entityHit.m_82443_();
            Entity entity = ClientMountSeats.commandUnit(picked);
            // A BaseCombatEntity is handled only when the picked entity maps to a different
            // command unit.
            if ((!(entity instanceof BaseCombatEntity) || picked != entity) && isEligible(entity) && visible.test(picked)) {
                List<Entity> selected = SelectionHandler.getInstance().getSelectedEntities();
                // Drops the picked entity so only its command unit stays selected.
                if (picked != entity) selected.remove(picked);
                // Deselects the unit and every selected entity in its formation group; with a null
                // group, only the unit is removed.
                if (HotKeyManager.getQueueMode() && dragInitial.contains(entity.m_20148_())) {
                    UUID group = FormationNetwork.group(entity);
                    selected.removeIf(value -> value == entity || group != null && group.equals(FormationNetwork.group(value)));
                } else add(entity);
                // Ctrl or a double click also selects every visible unit of the same type.
                if (HotKeyManager.isCtrlMode() || now - lastClickNanos < 200_000_000L) for (Entity other : eligibleEntities()) {
                    if (other.m_6095_() == entity.m_6095_() && onScreen.test(other) && visible.test(other)) add(other);
                }
            }
        }
        // Reached only by presses short enough to count as clicks, so a second one within 200 ms
        // counts as a double click.
        lastClickNanos = now;
        dragStartedNanos = 0L;
    }

    /**
     * Normalising first means the captured intent already holds command units and formation
     * members.
     */
    public static void selectionFinished() { normalizeMountedSelection(); captureLocalIntent(); flush(); }

    /**
     * Replaces each entry by its command unit when that unit is eligible, drops nulls and
     * duplicates, then adds formation members.
     */
    public static void normalizeMountedSelection() {
        SelectionHandler handler = SelectionHandler.getInstance();
        List<Entity> source = handler.getSelectedEntities();
        List<Entity> snapshot = new ArrayList<>(source);
        List<Entity> normalized = new ArrayList<>();
        for (Entity entity : snapshot) {
            if (entity == null) continue;
            Entity unit = ClientMountSeats.commandUnit(entity);
            if (unit != entity && !isEligible(unit)) unit = entity;
            if (!normalized.contains(unit)) normalized.add(unit);
        }
        normalized = expandFormation(normalized);
        // Writes back only if the handler still holds the same list object with unchanged contents
        // and the result differs.
        if (source == handler.getSelectedEntities() && Arrays.equals(source.toArray(), snapshot.toArray()) && !normalized.equals(snapshot))
            handler.setSelectedEntities(normalized);
    }

    /**
     * Null-free copy, so callers can change it without touching the selection.
     */
    public static List<Entity> selectedEntities() {
        ArrayList<Entity> snapshot = new ArrayList<>(SelectionHandler.getInstance().getSelectedEntities());
        snapshot.removeIf(Objects::isNull);
        return snapshot;
    }

    public static List<Entity> collectNearby(Vec3 center, double radius) {
        // Tests the drivingEntity's bounding box of each eligible non-BaseCombatEntity unit
        // against a box built around center with radius.
        AABB box = new AABB(center, center).m_82400_(radius);
        return eligibleEntities().stream()
                .filter(entity -> !(entity instanceof BaseCombatEntity))
                .filter(entity -> box.m_82381_(ClientMountSeats.drivingEntity(entity).m_20191_()))
                .toList();
    }

    public static void addEntities(Iterable<? extends Entity> entities) {
        // Adds eligible entities as command units up to the cap, then normalises, captures and
        // flushes as at the end of a drag.
        for (Entity entity : entities) if (isEligible(entity)) add(ClientMountSeats.commandUnit(entity));
        selectionFinished();
    }

    /**
     * Unselected eligible non-BaseCombatEntity units whose m_6095_ value is the same object as
     * that of reference's command unit; with onScreenOnly, drivingEntity must also pass onScreen.
     */
    public static List<Entity> collectSameType(Entity reference, boolean onScreenOnly, Predicate<Entity> onScreen) {
        Entity unit = ClientMountSeats.commandUnit(reference);
        return eligibleEntities().stream()
                .filter(entity -> !(entity instanceof BaseCombatEntity))
                .filter(entity -> entity.m_6095_() == unit.m_6095_())
                .filter(entity -> !onScreenOnly || onScreen.test(ClientMountSeats.drivingEntity(entity)))
                .filter(entity -> !SelectionHandler.getInstance().getSelectedEntities().contains(entity))
                .toList();
    }

    /**
     * Counts only real additions; add refuses duplicates and stops at the cap, so the count can be
     * lower than the number of units on screen.
     */
    public static int addAllVisible(Predicate<Entity> onScreen) {
        int added = 0;
        for (Entity entity : eligibleEntities()) {
            if (!(entity instanceof BaseCombatEntity) && onScreen.test(ClientMountSeats.drivingEntity(entity)) && add(entity)) added++;
        }
        return added;
    }

    public static void saveSnapshot() { saved = managedSubset(); }
    public static void restoreSnapshot() {
        // Re-adds saved units that are still eligible, in eligibleEntities order; clearing saved
        // makes a second restore do nothing.
        for (Entity entity : eligibleEntities()) if (saved.contains(entity.m_20148_())) add(entity);
        saved = List.of();
    }

    /**
     * Appends eligible non-BaseCombatEntity seeds missing from expanded, then adds their formation
     * members.
     */
    public static List<Entity> preserveManagedSeeds(Iterable<? extends Entity> seeds, List<Entity> expanded) {
        List<Entity> result = new ArrayList<>(expanded);
        for (Entity seed : seeds) {
            if (!(seed instanceof BaseCombatEntity) && isEligible(seed) && !result.contains(seed)) result.add(seed);
        }
        return expandFormation(result);
    }

    /**
     * Seeds are never trimmed, so a seed list already at or over MAX_SELECTED gets no formation
     * members added.
     */
    private static List<Entity> expandFormation(List<Entity> seeds) {
        ArrayList<Entity> result = new ArrayList<>(seeds);
        Set<UUID> groups = seeds.stream().map(FormationNetwork::group).filter(Objects::nonNull).collect(Collectors.toSet());
        if (groups.isEmpty()) return result;
        for (Entity candidate : eligibleEntities()) {
            if (groups.contains(FormationNetwork.group(candidate)) && !result.contains(candidate) && result.size() < SelectionState.MAX_SELECTED) result.add(candidate);
        }
        return result;
    }

    private static boolean add(Entity entity) {
        entity = ClientMountSeats.commandUnit(entity);
        List<Entity> selected = SelectionHandler.getInstance().getSelectedEntities();
        // The cap counts managed units, not list size, so unmanaged entries do not count toward
        // MAX_SELECTED.
        if (selected.contains(entity) || managedSubset().size() >= SelectionState.MAX_SELECTED) return false;
        selected.add(entity);
        return true;
    }

    /**
     * Eligible UUIDs in handler order, without duplicates, cut at MAX_SELECTED, as an immutable
     * list.
     */
    private static List<UUID> managedSubset() {
        LinkedHashSet<UUID> result = new LinkedHashSet<>();
        for (Entity entity : selectedEntities()) if (isEligible(entity) && result.size() < SelectionState.MAX_SELECTED) result.add(entity.m_20148_());
        return List.copyOf(result);
    }

    private static void captureLocalIntent() {
        // Skipped during a box drag, so a half-drawn box is never queued.
        if (authoritative == null || SelectionHandler.getInstance().isSelecting()) return;
        normalizeMountedSelection();
        List<UUID> current = managedSubset();
        // Queues only on change: selecting the same set twice queues nothing the second time.
        if (!current.equals(observed)) {
            desired = current;
            observed = current;
        }
    }

    private static void flush() {
        // Sends at most one request at a time.
        if (authoritative == null || pending != null || desired == null || SelectionHandler.getInstance().isSelecting()) return;
        List<UUID> request = desired;
        desired = null;
        // If the queued list already matches the server's, nothing is sent and the server state is
        // applied again instead.
        if (request.equals(authoritative.state().selected())) {
            applyAuthoritative();
            return;
        }
        pending = new Pending(nextRequestId++, request);
        // The request carries the dimension and revision of the snapshot it was made against.
        SelectionNetwork.sendSelection(authoritative.dimension(), authoritative.state().revision(),
                pending.requestId(), request);
    }

    /**
     * Rebuilds the handler list as live entities never known as managed, in their old order,
     * followed by the server's selected units that are still eligible; managed entities the server
     * did not select drop out.
     */
    private static void applyAuthoritative() {
        if (authoritative == null) return;
        SelectionHandler handler = SelectionHandler.getInstance();
        List<Entity> source = handler.getSelectedEntities();
        List<Entity> selected = new ArrayList<>(source);
        List<Entity> original = new ArrayList<>(selected);
        selected.removeIf(Objects::isNull);
        List<UUID> previousManagedNative = selected.stream()
                .filter(BaseCombatEntity.class::isInstance)
                .filter(ClientSelection::isKnownManaged)
                .map(Entity::m_20148_).distinct().toList();
        List<Entity> merged = new ArrayList<>();
        for (Entity entity : selected) {
            if (entity != null && !knownManaged.containsKey(entity.m_20148_()) && entity.m_6084_()) merged.add(entity);
        }
        for (UUID id : authoritative.state().selected()) {
            Integer entityId = eligible.get(id);
            Entity entity = entityId == null ? null : Minecraft.m_91087_().f_91073_.m_6815_(entityId);
            if (entity != null && id.equals(entity.m_20148_()) && isEligible(entity)) merged.add(entity);
        }
        // Only write back if the selection list was not replaced or changed meanwhile.
        if (source == handler.getSelectedEntities() && Arrays.equals(source.toArray(), original.toArray())) {
            if (!merged.equals(selected)) handler.setSelectedEntities(merged);
            List<UUID> managedNative = merged.stream()
                    .filter(BaseCombatEntity.class::isInstance)
                    .filter(ClientSelection::isKnownManaged)
                    .map(Entity::m_20148_).distinct().toList();
            // The second selection packet, listing merged BaseCombatEntity units under the
            // handler's control, is sent only when the set of managed BaseCombatEntity units
            // changed.
            if (!previousManagedNative.equals(managedNative))
                ClientPacketHandler.sendSelectionPacket(merged.stream()
                        .filter(BaseCombatEntity.class::isInstance)
                        .filter(handler::hasControl)
                        .map(Entity::m_20148_).distinct().toList());
            // Resetting observed keeps this write-back from counting as a new local intent at the
            // next capture.
            observed = managedSubset();
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Leaving the world, or a level in another dimension than the snapshot, drops all state.
        if (mc.f_91073_ == null || mc.f_91074_ == null
                || authoritative != null && !mc.f_91073_.m_46472_().m_135782_().equals(authoritative.dimension())) {
            reset();
            return;
        }
        if (authoritative == null || SelectionHandler.getInstance().isSelecting()) return;
        // Forget managed entities that are no longer eligible and no longer present under the same id.
        knownManaged.entrySet().removeIf(entry -> {
            Entity entity = mc.f_91073_.m_6815_(entry.getValue());
            return !eligible.containsKey(entry.getKey())
                    && (entity == null || !entry.getKey().equals(entity.m_20148_()));
        });
        captureLocalIntent();
        flush();
        // The server state is written back only once local and server views have settled.
        if (pending == null && desired == null) applyAuthoritative();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Unlike reset alone, logout also restarts request ids at 0.
        reset();
        nextRequestId = 0L;
    }

    private static void reset() {
        // Managed entries must leave the handler list before knownManaged is cleared; afterwards
        // they could no longer be told from unmanaged ones.
        if (!knownManaged.isEmpty()) SelectionHandler.getInstance().getSelectedEntities()
                .removeIf(ClientSelection::isKnownManaged);
        authoritative = null; eligible.clear(); categories.clear(); knownManaged.clear(); observed = List.of();
        desired = null; pending = null; dragStartedNanos = 0L; lastClickNanos = 0L;
        dragInitial = Set.of(); saved = List.of();
    }
    /**
     * Id of a sent request and the UUID list it carried.
     */
    private record Pending(long requestId, List<UUID> selected) {}
}
