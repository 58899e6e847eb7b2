/*
 * Keeps the recruitment editor's catalog of unit templates, factions, deletion tombstones and a
 * recycle bin, and persists it both as world saved data and through a shared FactionLibrary. get
 * resolves one shared store per server: it reads the per-world store, loads the library's store,
 * seeds that store with registered races, migrates the world's entries once, then caches and
 * returns the shared store. Every public edit takes the revision the caller last saw, checks it,
 * and runs inside mutate. mutate bumps the revision, writes the library and rolls all collections
 * back on failure. A store that failed to load or write keeps a blocked message and rejects edits
 * and most reads.
 */
package com.garmera.hywrecruitmentmanager.editor;

import com.google.gson.JsonObject;
import com.garmera.hywrecruitmentmanager.compat.HywCompatibility;
import com.garmera.hywrecruitmentmanager.editor.data.FactionDefinition;
import com.garmera.hywrecruitmentmanager.editor.data.NativeSource;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.data.TrashedUnit;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.recruitment.NativeTemplateCatalog;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import ydmsama.hundred_years_war.main.utils.HywRaceRegistry;

public final class TemplateStore extends SavedData {
    public static final String NAME = "hyw_recruitment_manager_templates";
    /**
     * Caps live templates. put rejects a new id once 512 are present, but replacing an existing id
     * still works at the cap, and load rejects longer template lists.
     */
    public static final int MAX_TEMPLATES = 512;
    /**
     * Live templates keyed by template id; insertion order is kept so saves and copies list them
     * in a stable order.
     */
    private final Map<String, UnitTemplate> templates = new LinkedHashMap<>();
    private final Map<String, FactionDefinition> factions = new LinkedHashMap<>();
    /**
     * Tombstones for removed template ids; put and restoreEntry clear them, and get's migration
     * skips legacy units whose id is tombstoned here.
     */
    private final Set<String> deletedTemplates = new LinkedHashSet<>();
    private final Set<String> deletedFactions = new LinkedHashSet<>();
    /**
     * Native levels recorded as deleted or replaced; nativeDeleted reports membership and the
     * restore operations clear entries.
     */
    private final Set<NativeSource> deletedNative = new LinkedHashSet<>();
    /**
     * Recycle bin keyed by TrashedUnit.key, capped at 2048 entries by archive and restoreArchive.
     */
    private final Map<String, TrashedUnit> trash = new LinkedHashMap<>();
    /**
     * Definitions of removed factions, kept so that restoring a unit or native level of that
     * faction brings back its former name instead of a placeholder.
     */
    private final Map<String, FactionDefinition> archivedFactions = new LinkedHashMap<>();
    /**
     * Rows from NativeTemplateCatalog mapping each native source to its faction and name. get sets
     * them; the save method does not write them and mutate does not roll them back.
     */
    private final List<NativeLevel> nativeLevels = new ArrayList<>();
    /**
     * Optimistic-concurrency counter: each successful mutate raises it by one, and editors must
     * pass the value they last read.
     */
    private long revision;
    /**
     * Non-null once loading or a library write failed; healthy then throws with this text, so the
     * store refuses further edits.
     */
    private String blocked;
    /**
     * Set on the per-world store once its contents have been copied into the shared library, so
     * the migration in get runs once per world.
     */
    private boolean globalMigrated;
    /**
     * Only the shared store returned by get has a library. While it is null, mutate skips the
     * library write, which lets get seed and migrate before saving once.
     */
    private FactionLibrary library;
    public record NativeLevel(NativeSource source, String faction, String name, JsonObject definition) {}

    /**
     * Weak keys let a stopped server and its entry be collected; the cached value is the shared
     * library store, not the per-world one.
     */
    private static final Map<MinecraftServer, TemplateStore> GLOBAL = new WeakHashMap<>();
    public static TemplateStore get(MinecraftServer server) {
        HywCompatibility.requireServerThread(server);
        // Later calls for the same server return the cached shared store without touching disk.
        if (GLOBAL.containsKey(server)) return GLOBAL.get(server);
        // Path of the per-world data file, used only to tell a missing file from one that exists
        // but could not be read.
        Path file = server.m_129843_(LevelResource.f_78182_).resolve("data").resolve(NAME + ".dat");
        // Reads or creates the per-world store. A load that throws a RuntimeException yields a
        // blocked store carrying its message. The supplier makes a fresh store only when the file
        // does not exist, so unreadable data is never replaced by an empty catalog.
        TemplateStore store = server.m_129783_().m_8895_().m_164861_(tag -> {
            try { return load(tag); } catch (RuntimeException invalid) { return blocked(invalid.getMessage()); }
        }, () -> Files.notExists(file) ? new TemplateStore()
                : blocked("Existing template file cannot be read"), NAME);
        // healthy stops here on a blocked world store, before anything is written to the shared
        // library.
        store.healthy(); FactionLibrary library = FactionLibrary.configured(); TemplateStore shared = library.load();
        // Adds a faction for each registered race that the library neither has nor has tombstoned,
        // so a deleted race stays deleted. Each call passes the current revision, so the revision
        // check passes.
        for (String id : HywRaceRegistry.getRegisteredRaceIds()) if (!shared.factions.containsKey(id)
                && !shared.factionDeleted(id)) shared.faction(shared.revision(), new FactionDefinition(id, HywRaceRegistry.getTranslationKey(id)));
        // One-time migration of the per-world catalog into the shared library
        if (!store.globalMigrated) for (FactionDefinition faction : store.factions()) if (!shared.factions.containsKey(faction.id())
                && !shared.factionDeleted(faction.id())) shared.faction(shared.revision(), faction);
        // Copies legacy world units into the library. It skips units already present, tombstoned,
        // in a deleted faction or over a deleted native level, and gives a unit with an unknown
        // faction a placeholder faction named by its id.
        if (!store.globalMigrated) for (UnitTemplate unit : store.templates()) {
            if (shared.templates.containsKey(unit.id()) || shared.deletedTemplates.contains(unit.id())
                    || shared.factionDeleted(unit.faction()) || shared.nativeDeleted(unit.source())) continue;
            if (!shared.factions.containsKey(unit.faction())) shared.faction(shared.revision(),
                    new FactionDefinition(unit.faction(), unit.faction()));
            // All levels of a family must share category and faction. put would silently move the
            // library's levels to the legacy unit's values, so a mismatch aborts get instead. Any
            // throw here comes before globalMigrated is set, so the next call retries.
            if (shared.templates.values().stream().anyMatch(other -> other.familyId().equals(unit.familyId())
                    && (other.category() != unit.category() || !other.faction().equals(unit.faction()))))
                throw new IllegalStateException("Legacy unit family differs from shared library; original world data preserved: "
                        + unit.familyId());
            // put's own checks (namespace, limit, duplicate level, duplicate source) surface as an
            // IllegalStateException naming the unit.
            try { shared.put(shared.revision(), unit); } catch (IllegalArgumentException conflict) {
                throw new IllegalStateException("Legacy world unit conflicts with the shared library; original world data preserved: "
                        + unit.id(), conflict); }
        }
        // Native rows are refreshed on each uncached get, replacing whatever the library loaded.
        shared.nativeLevels(NativeTemplateCatalog.exportNativeLevels());
        // Saves the seeded and migrated library, then attaches it so later edits write through
        // mutate; the migration flag is set only after this save returns.
        library.save(shared); shared.library = library; store.globalMigrated = true; store.m_77762_();
        // Caching happens last, so a failure anywhere above makes the next call redo the whole
        // sequence.
        server.m_129783_().m_8895_().m_78151_(); GLOBAL.put(server, shared); return shared;
    }

    /**
     * Builds an empty store whose healthy check always throws, used as a load result that must not
     * be edited or saved.
     */
    private static TemplateStore blocked(String message) {
        TemplateStore store = new TemplateStore(); store.blocked = message; return store;
    }
    /**
     * Guard called by most reads, every edit and the save method.
     */
    private void healthy() { if (blocked != null) throw new IllegalStateException("Template storage: " + blocked); }

    public long revision() { healthy(); return revision; }
    /**
     * Returns copies, so callers cannot change the catalog without going through the revision
     * check.
     */
    public List<UnitTemplate> templates() { healthy(); return List.copyOf(templates.values()); }
    public List<FactionDefinition> factions() { healthy(); return List.copyOf(factions.values()); }
    public Optional<UnitTemplate> find(String id) { healthy(); return Optional.ofNullable(templates.get(id)); }
    public boolean factionDeleted(String id) { healthy(); return deletedFactions.contains(id); }
    /**
     * A null source never counts as deleted.
     */
    public boolean nativeDeleted(NativeSource source) { healthy(); return source != null && deletedNative.contains(source); }
    /**
     * These copies skip healthy, so tombstones, the archive and native rows stay readable on a
     * blocked store.
     */
    public Set<String> deletedTemplates() { return Set.copyOf(deletedTemplates); }
    public Set<String> deletedFactions() { return Set.copyOf(deletedFactions); }
    public Set<NativeSource> deletedNative() { return Set.copyOf(deletedNative); }
    public List<TrashedUnit> trash() { healthy(); return List.copyOf(trash.values()); }
    public List<FactionDefinition> archivedFactions() { return List.copyOf(archivedFactions.values()); }
    public List<NativeLevel> nativeLevels() { return List.copyOf(nativeLevels); }
    /**
     * Replaces the rows directly, without a revision bump or a library write.
     */
    public void nativeLevels(List<NativeLevel> entries) { nativeLevels.clear(); nativeLevels.addAll(entries); }
    /**
     * Merges loaded recycle-bin entries and archived factions. A key already present with an equal
     * value is accepted and a different value throws. The caps are checked after merging, so
     * oversized input fails as a whole.
     */
    void restoreArchive(Collection<TrashedUnit> entries, Collection<FactionDefinition> races) {
        for (TrashedUnit entry : entries) { TrashedUnit previous = trash.putIfAbsent(entry.key(), entry);
            if (previous != null && !previous.equals(entry)) throw new IllegalArgumentException("Conflicting recycle-bin entry"); }
        for (FactionDefinition faction : races) { FactionDefinition previous = archivedFactions.putIfAbsent(faction.id(), faction);
            if (previous != null && !previous.equals(faction)) throw new IllegalArgumentException("Conflicting archived faction"); }
        if (trash.size() > 2048 || archivedFactions.size() > 128) throw new IllegalArgumentException("Recycle bin is full");
    }
    /**
     * Loads tombstones. Unit ids must carry the namespace prefix, faction ids pass through
     * UnitTemplate.factionId, and duplicates collapse in the sets before the caps are checked.
     */
    void tombstones(Collection<String> units, Collection<String> races, Collection<NativeSource> nativeUnits) {
        for (String id : units) {
            if (!id.startsWith("hyw_recruitment_manager:")) throw new IllegalArgumentException("Invalid deleted unit");
            deletedTemplates.add(id); }
        for (String id : races) deletedFactions.add(UnitTemplate.factionId(id)); deletedNative.addAll(nativeUnits);
        if (deletedTemplates.size() > 16_384 || deletedNative.size() > 16_384 || deletedFactions.size() > 4_096)
            throw new IllegalArgumentException("Too many catalog tombstones");
    }

    /**
     * Adds or replaces a template. All checks run before mutate, so a rejected template changes
     * nothing. The conflict checks skip an entry with the same id, which lets an edit replace
     * itself.
     */
    public void put(long expected, UnitTemplate template) {
        checkRevision(expected);
        if (!template.id().startsWith("hyw_recruitment_manager:"))
            throw new IllegalArgumentException("Template ID must use the HYRM namespace");
        if (!templates.containsKey(template.id()) && templates.size() >= MAX_TEMPLATES)
            throw new IllegalArgumentException("Template limit reached");
        if (!template.familyId().startsWith("hyw_recruitment_manager:"))
            throw new IllegalArgumentException("Family ID must use the HYRM namespace");
        // Example: family F has levels 1 and 2 under ids A and B. Putting a new id C at level 2
        // fails, while re-saving B at level 2 passes.
        for (UnitTemplate other : templates.values()) if (!other.id().equals(template.id())
                && other.familyId().equals(template.familyId()) && other.level() == template.level())
            throw new IllegalArgumentException("That unit family already has this level");
        // At most one template may override a given native source.
        if (template.source() != null && templates.values().stream().anyMatch(candidate -> !candidate.id().equals(template.id())
                && template.source().equals(candidate.source())))
            throw new IllegalArgumentException("That HYW level already has an override");
        mutate(() -> {
        // Saving a unit revives it: its tombstone, its bin entry under the same key and any
        // deletion of its native source are cleared.
        deletedTemplates.remove(template.id()); trash.remove(TrashedUnit.key(template, template.source()));
        // In the family rewrite below, rideable survives only for SPECIAL and siegeOperator only
        // for SIEGE. Moving a family from SPECIAL to SIEGE therefore clears rideable on all its
        // levels. The entry with this id is then overwritten by the new template.
        if (template.source() != null) deletedNative.remove(template.source());
        // Keep every level of the family on the same category and faction
        templates.replaceAll((id, current) -> current.familyId().equals(template.familyId())
                ? new UnitTemplate(current.id(), current.name(), template.category(), template.faction(), current.unit(),
                current.mount(), current.seat(), current.costs(), current.xpCost(), current.timeSeconds(), current.rank(),
                current.source(), template.category() == UnitCategory.SPECIAL && current.rideable(),
                template.category() == UnitCategory.SIEGE && current.siegeOperator(), current.familyId(), current.level(),
                current.purposes(), current.scrollAppearance(), current.birthHealth()) : current);
        templates.put(template.id(), template); });
    }

    /**
     * Moves one template to the recycle bin and tombstones its id. For an override, its native
     * source is also recorded as deleted.
     */
    public void remove(long expected, String id) {
        checkRevision(expected);
        UnitTemplate previous = templates.get(id);
        if (previous == null) throw new IllegalArgumentException("Unknown template");
        mutate(() -> { archive(previous, previous.source()); templates.remove(id); deletedTemplates.add(id);
            if (previous.source() != null) deletedNative.add(previous.source()); });
    }

    /**
     * Every id is resolved before mutate, so one missing or repeated id rejects the whole batch
     * with nothing changed. A full recycle bin midway rolls back the units already removed.
     */
    public void removeMany(long expected, List<String> ids) {
        checkRevision(expected);
        if (ids == null || ids.isEmpty() || ids.size() > MAX_TEMPLATES || new HashSet<>(ids).size() != ids.size())
            throw new IllegalArgumentException("Select distinct saved units.");
        List<UnitTemplate> selected = ids.stream().map(id -> Optional.ofNullable(templates.get(id))
                .orElseThrow(() -> new IllegalArgumentException("A selected unit no longer exists."))).toList();
        mutate(() -> {
            for (UnitTemplate previous : selected) {
                archive(previous, previous.source()); templates.remove(previous.id()); deletedTemplates.add(previous.id());
                if (previous.source() != null) deletedNative.add(previous.source());
            }
        });
    }
    /**
     * Reverts to the native catalog: every override is binned and tombstoned, and each native
     * source that was deleted or overridden is undeleted.
     */
    public void restoreOriginals(long expected) {
        checkRevision(expected);
        HashSet<NativeSource> affected = new HashSet<>(deletedNative);
        templates.values().forEach(t -> { if (t.source() != null) affected.add(t.source()); });
        // Example: with no overrides and no deleted sources the set is empty and the call throws.
        if (affected.isEmpty()) throw new IllegalArgumentException("No deleted or modified HYW units to restore.");
        mutate(() -> {
            List<UnitTemplate> overrides = templates.values().stream().filter(unit -> unit.source() != null).toList();
            for (UnitTemplate t : overrides) {
                archive(t, t.source());
                templates.remove(t.id());
                deletedTemplates.add(t.id());
            }
            for (NativeSource source : affected) {
                deletedNative.remove(source);
                // Only a bin entry for the bare native level is dropped; entries that still hold a
                // template stay restorable.
                TrashedUnit old = trash.get(TrashedUnit.key(null, source));
                if (old != null && old.template() == null) trash.remove(old.key());
                // Factions of revived native levels are undeleted and reinstated, from the archive
                // when possible and otherwise with the id as name.
                for (NativeLevel row : nativeLevels) if (row.source().equals(source)) {
                    deletedFactions.remove(row.faction());
                    factions.putIfAbsent(row.faction(), archivedFactions.getOrDefault(row.faction(),
                            new FactionDefinition(row.faction(), row.faction())));
                    archivedFactions.remove(row.faction());
                } }
            // Checked after all additions; exceeding 128 throws inside mutate, which undoes the
            // whole restore.
            if (factions.size() > 128) throw new IllegalArgumentException("Faction limit reached.");
        });
    }

    /**
     * Hides a native level. The current override, if any, is binned with that source, or a bare
     * native entry when none exists. Then the source is marked deleted, and every template
     * overriding it is removed and tombstoned.
     */
    public void removeNative(long expected, NativeSource source) {
        checkRevision(expected); Objects.requireNonNull(source);
        mutate(() -> {
        UnitTemplate previous = templates.values().stream().filter(unit -> source.equals(unit.source())).findFirst().orElse(null);
        archive(previous, source);
        deletedNative.add(source); templates.values().removeIf(unit -> { if (!source.equals(unit.source())) return false;
            deletedTemplates.add(unit.id()); return true; }); });
    }

    /**
     * Undeletes a native source and drops its bare bin entry. A null source throws inside mutate,
     * after the revision check, and is rolled back.
     */
    public void restoreNative(long expected, NativeSource source) {
        checkRevision(expected); mutate(() -> { deletedNative.remove(Objects.requireNonNull(source));
            trash.remove(TrashedUnit.key(null, source)); });
    }

    /**
     * Adds or replaces the bin entry for a template or a bare native level. The cap applies only
     * to new keys, so re-archiving an existing key works even with a full bin.
     */
    private void archive(UnitTemplate template, NativeSource source) {
        String key = TrashedUnit.key(template, source);
        if (!trash.containsKey(key) && trash.size() >= 2048)
            throw new IllegalArgumentException("Recycle bin is full; permanently delete old entries first");
        NativeLevel nativeLevel = nativeLevels.stream().filter(row -> row.source().equals(source)).findFirst().orElse(null);
        // Faction and name come from the template, else from the native row for the source, else
        // "mercenary" and the source's unit type id.
        String faction = template != null ? template.faction()
                : nativeLevel == null ? "mercenary" : nativeLevel.faction();
        String name = template != null ? template.name()
                : nativeLevel == null ? source.unitTypeId() : nativeLevel.name();
        trash.put(key, new TrashedUnit(key, name, faction, template, source));
    }

    /**
     * Single-key forms delegate to the batch methods and share their validation.
     */
    public void restoreTrash(long expected, String key) { restoreTrashMany(expected, Collections.singletonList(key)); }
    public void restoreTrashMany(long expected, List<String> keys) {
        checkRevision(expected); List<TrashedUnit> entries = selectedTrash(keys);
        // Entries restore in order inside one mutation, so a conflict on a later entry undoes the
        // earlier ones.
        mutate(() -> { for (TrashedUnit entry : entries) restoreEntry(entry); });
    }

    private void restoreEntry(TrashedUnit entry) {
        if (entry.template() != null) {
            // Counts every live template, even when the restored id is already present.
            if (templates.size() >= MAX_TEMPLATES) throw new IllegalArgumentException("Template limit reached");
            // No live unit may hold the same family and level. The family's live members, if any,
            // must also still match the entry's category and faction, because a restore does not
            // rewrite the family as put does.
            for (UnitTemplate other : templates.values()) if (other.familyId().equals(entry.template().familyId())
                    && other.level() == entry.template().level())
                throw new IllegalArgumentException("A live unit already uses this family level");
            UnitTemplate family = templates.values().stream().filter(unit -> unit.familyId()
                    .equals(entry.template().familyId())).findFirst().orElse(null);
            if (family != null && (family.category() != entry.template().category()
                    || !family.faction().equals(entry.template().faction())))
                throw new IllegalArgumentException("The live family has moved; restore after removing its conflicting levels");
        }
        // Restoring revives the entry's faction. It is undeleted and reinstated from the archive,
        // or created with its id as name when none was archived; the 128 cap applies only when the
        // faction is new.
        if (!factions.containsKey(entry.faction()) && factions.size() >= 128)
            throw new IllegalArgumentException("Faction limit reached");
        deletedFactions.remove(entry.faction());
        factions.putIfAbsent(entry.faction(), archivedFactions.getOrDefault(entry.faction(),
                new FactionDefinition(entry.faction(), entry.faction())));
        archivedFactions.remove(entry.faction());
        // The native source is undeleted for bare native entries and overrides alike.
        if (entry.source() != null) deletedNative.remove(entry.source());
        if (entry.template() != null) { UnitTemplate restored = entry.template();
            templates.put(restored.id(), restored); deletedTemplates.remove(restored.id()); }
        trash.remove(entry.key());
    }

    public void purgeTrash(long expected, String key) { purgeTrashMany(expected, Collections.singletonList(key)); }
    /**
     * Permanently drops bin entries. Tombstones are kept, so purged units stay deleted.
     */
    public void purgeTrashMany(long expected, List<String> keys) {
        checkRevision(expected); List<TrashedUnit> entries = selectedTrash(keys);
        mutate(() -> entries.forEach(entry -> trash.remove(entry.key())));
    }
    /**
     * Validates a batch of bin keys: non-empty, at most 2048, no repeats, each key non-null, at
     * most 256 characters and present. Any failure throws before anything changes.
     */
    public List<TrashedUnit> selectedTrash(List<String> keys) {
        healthy(); if (keys == null || keys.isEmpty() || keys.size() > 2048 || new HashSet<>(keys).size() != keys.size())
            throw new IllegalArgumentException("Select distinct recycle-bin entries.");
        return keys.stream().map(key -> { if (key == null || key.length() > 256)
            throw new IllegalArgumentException("Invalid recycle-bin key");
            return Optional.ofNullable(trash.get(key)).orElseThrow(() -> new IllegalArgumentException(
                    "A selected recycle-bin entry no longer exists.")); }).toList();
    }

    /**
     * Archives a faction's definition and tombstones its id, then bins and removes everything in
     * it.
     */
    public void removeFaction(long expected, String id) {
        checkRevision(expected);
        if (!factions.containsKey(id)) throw new IllegalArgumentException("Unknown faction");
        mutate(() -> {
        archivedFactions.put(id, factions.remove(id));
        deletedFactions.add(id);
        // Native levels of the faction are binned and marked deleted. The exception is a level
        // whose override has moved to another faction; that override and its source stay live.
        for (NativeLevel level : nativeLevels) if (level.faction().equals(id)) {
            UnitTemplate override = templates.values().stream().filter(unit -> level.source().equals(unit.source()))
                    .findFirst().orElse(null);
            if (override == null || override.faction().equals(id)) {
                archive(override, level.source()); deletedNative.add(level.source()); } }
        // Every template of the faction is binned, tombstoned and removed. An override binned
        // above is stored again under the same key.
        templates.values().removeIf(unit -> { if (!unit.faction().equals(id)) return false;
            archive(unit, unit.source()); deletedTemplates.add(unit.id());
            if (unit.source() != null) deletedNative.add(unit.source()); return true; }); });
    }

    /**
     * Creates or renames a faction and clears any deletion or archive of it; the 128 cap applies
     * only to a new id.
     */
    public void faction(long expected, FactionDefinition faction) {
        checkRevision(expected);
        if (!factions.containsKey(faction.id()) && factions.size() >= 128)
            throw new IllegalArgumentException("Faction limit reached");
        mutate(() -> {
        deletedFactions.remove(faction.id()); archivedFactions.remove(faction.id());
        factions.put(faction.id(), faction); });
    }

    /**
     * addExact throws on overflow, which mutate treats as a failure and rolls back.
     */
    private void changed() { revision = Math.addExact(revision, 1L); m_77762_(); }
    /**
     * Adopts the revision stored by the library, outside mutate.
     */
    void libraryRevision(long value) { revision = value; m_77760_(false); }
    // Runs the action and rolls every collection back if it or the library write fails
    private void mutate(Runnable action) {
        // Snapshots the seven collections and the revision; nativeLevels and blocked are not part
        // of the rollback.
        LinkedHashMap<String, UnitTemplate> oldUnits = new LinkedHashMap<>(templates);
        LinkedHashMap<String, FactionDefinition> oldFactions = new LinkedHashMap<>(factions);
        long oldRevision = revision;
        LinkedHashSet<String> oldDeletedUnits = new LinkedHashSet<>(deletedTemplates);
        LinkedHashSet<String> oldDeletedRaces = new LinkedHashSet<>(deletedFactions);
        LinkedHashSet<NativeSource> oldDeletedNative = new LinkedHashSet<>(deletedNative);
        LinkedHashMap<String, TrashedUnit> oldTrash = new LinkedHashMap<>(trash);
        LinkedHashMap<String, FactionDefinition> oldArchivedFactions = new LinkedHashMap<>(archivedFactions);
        // writing is set only after the action and the revision bump succeed. So only a failed
        // library save blocks the store; a failed check inside the action just rolls back.
        boolean writing = false;
        // The library saves the already bumped revision.
        try { action.run(); changed(); if (library != null) { writing = true; library.save(this); } }
        catch (RuntimeException failed) {
            templates.clear(); templates.putAll(oldUnits); factions.clear(); factions.putAll(oldFactions);
            revision = oldRevision; deletedTemplates.clear(); deletedTemplates.addAll(oldDeletedUnits);
            deletedFactions.clear(); deletedFactions.addAll(oldDeletedRaces); deletedNative.clear();
            deletedNative.addAll(oldDeletedNative); trash.clear(); trash.putAll(oldTrash);
            archivedFactions.clear(); archivedFactions.putAll(oldArchivedFactions);
            // After a failed write the memory is rolled back but may disagree with disk, so every
            // later healthy check throws.
            if (writing) blocked = "A library write did not complete. Restart to recover its journal before editing again.";
            throw failed;
        }
    }
    /**
     * Example: an editor read revision 7 and another edit moved it to 8; a save passing 7 throws
     * until the editor refreshes.
     */
    private void checkRevision(long expected) {
        healthy(); if (expected != revision) throw new IllegalStateException("Catalog changed; refresh before saving");
    }

    /**
     * Writes the per-world form that load reads. Calling healthy first keeps a blocked store from
     * overwriting the file.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        healthy(); tag.m_128405_("schemaVersion", 1); tag.m_128356_("revision", revision);
        tag.m_128379_("globalMigrated", globalMigrated);
        ListTag deletedUnits = new ListTag(); deletedTemplates.forEach(id -> deletedUnits.add(StringTag.m_129297_(id)));
        tag.m_128365_("deletedTemplates", deletedUnits);
        ListTag deletedRaces = new ListTag(); deletedFactions.forEach(id -> deletedRaces.add(StringTag.m_129297_(id)));
        tag.m_128365_("deletedFactions", deletedRaces);
        // Native sources, bin entries and archived factions are stored as JSON strings via
        // TemplateCodec.GSON. Templates use TemplateCodec.encode, and factions use an id and name
        // compound.
        ListTag deletedSources = new ListTag(); deletedNative.forEach(source -> deletedSources.add(
                StringTag.m_129297_(TemplateCodec.GSON.toJson(source)))); tag.m_128365_("deletedNative", deletedSources);
        ListTag archived = new ListTag(); trash.values().forEach(entry -> archived.add(
                StringTag.m_129297_(TemplateCodec.GSON.toJson(entry)))); tag.m_128365_("trash", archived);
        ListTag archivedRaces = new ListTag(); archivedFactions.values().forEach(entry -> archivedRaces.add(
                StringTag.m_129297_(TemplateCodec.GSON.toJson(entry)))); tag.m_128365_("archivedFactions", archivedRaces);
        ListTag units = new ListTag(); templates.values().forEach(template -> units.add(TemplateCodec.encode(template)));
        tag.m_128365_("templates", units);
        ListTag races = new ListTag(); factions.values().forEach(faction -> { CompoundTag row = new CompoundTag();
        row.m_128359_("id", faction.id()); row.m_128359_("name", faction.name()); races.add(row); });
        tag.m_128365_("factions", races); return tag;
    }

    /**
     * Rebuilds a store from its saved form and throws IllegalArgumentException on any
     * inconsistency; get turns that into a blocked store.
     */
    public static TemplateStore load(CompoundTag tag) {
        // The schema version must be present and equal 1, and the revision must be present and not
        // negative.
        if (!tag.m_128425_("schemaVersion", 3) || tag.m_128451_("schemaVersion") != 1
                || !tag.m_128425_("revision", 4) || tag.m_128454_("revision") < 0)
            throw new IllegalArgumentException("Invalid template store schema");
        ListTag units = list(tag, "templates", MAX_TEMPLATES), races = list(tag, "factions", 128);
        TemplateStore store = new TemplateStore(); Map<String, UnitTemplate> families = new HashMap<>();
        // Each template goes through put, which enforces namespaces, family levels and native
        // overrides. Families are checked first because put would otherwise rewrite mismatched
        // levels to agree instead of rejecting them.
        for (int i = 0; i < units.size(); i++) { UnitTemplate template = TemplateCodec.decode(units.m_128728_(i));
            UnitTemplate previous = families.putIfAbsent(template.familyId(), template);
            if (previous != null && (previous.category() != template.category()
                    || !previous.faction().equals(template.faction())))
                throw new IllegalArgumentException("Unit family levels have conflicting categories or factions");
            // put bumps the revision each time; passing the current value keeps its check passing,
            // and the saved revision replaces it afterwards.
            store.put(store.revision, template); }
        for (int i = 0; i < races.size(); i++) { CompoundTag row = races.m_128728_(i);
            FactionDefinition faction = new FactionDefinition(row.m_128461_("id"), row.m_128461_("name"));
            if (store.factions.putIfAbsent(faction.id(), faction) != null) throw new IllegalArgumentException("Duplicate faction"); }
        // put overwrites a repeated id, so a map smaller than the list means duplicate ids.
        if (store.templates.size() != units.size()) throw new IllegalArgumentException("Duplicate template");
        // Tombstones and the bin are read only when their first key exists, so a tag without them
        // loads with empty sets.
        if (tag.m_128441_("deletedTemplates")) store.tombstones(tag.m_128437_("deletedTemplates", 8).stream()
                .map(Tag::m_7916_).toList(), tag.m_128437_("deletedFactions", 8).stream().map(Tag::m_7916_).toList(),
                tag.m_128437_("deletedNative", 8).stream().map(raw -> TemplateCodec.GSON.fromJson(raw.m_7916_(), NativeSource.class)).toList());
        if (tag.m_128441_("trash")) store.restoreArchive(tag.m_128437_("trash", 8).stream()
                .map(raw -> TemplateCodec.GSON.fromJson(raw.m_7916_(), TrashedUnit.class)).toList(),
                tag.m_128437_("archivedFactions", 8).stream().map(raw -> TemplateCodec.GSON.fromJson(raw.m_7916_(),
                        FactionDefinition.class)).toList());
        // The saved revision overwrites the count built up by the puts.
        store.revision = tag.m_128454_("revision"); store.globalMigrated = tag.m_128471_("globalMigrated");
        store.m_77760_(false); return store;
    }

    /**
     * Returns the list under key when it holds at most max compound elements; an empty list is
     * accepted whatever its element type.
     */
    private static ListTag list(CompoundTag tag, String key, int max) {
        // Element type 10 is a compound tag
        if (!(tag.m_128423_(key) instanceof ListTag list) || list.size() > max || !list.isEmpty() && list.m_7264_() != 10)
            throw new IllegalArgumentException("Invalid " + key);
        return list;
    }
}
