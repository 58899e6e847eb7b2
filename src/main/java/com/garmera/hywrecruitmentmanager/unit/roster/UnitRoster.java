/*
 * Keeps the world's record of managed units, keyed by entity UUID, as saved data in the
 * overworld's data storage. Each row carries owner, rank, category and faction, and the roster
 * enforces per-owner boss and miniboss limits when rows are added (put) or handed to a new owner
 * (transfer), with check methods that validate without writing. If saved data cannot be read, the
 * roster is created in a blocked state and every later read, write or save throws, rather than
 * starting empty over an existing file. All changes mark the data dirty so the game writes it back
 * through the save override.
 */
package com.garmera.hywrecruitmentmanager.unit.roster;

import com.garmera.hywrecruitmentmanager.natural.NaturalArmy;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentityCodec;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/** Server-side identity roster keyed by the spawned entity's UUID. */
public final class UnitRoster extends SavedData {
    public static final String DATA_NAME = "hyw_recruitment_manager_units";
    /**
     * load rejects any tag whose schemaVersion is not exactly this value.
     */
    private static final int SCHEMA_VERSION = 1;

    /**
     * Insertion order is kept, so save writes rows in the order they were loaded or added.
     */
    private final Map<UUID, UnitIdentity> units = new LinkedHashMap<>();
    /**
     * Non-null only for a roster that stands in for unreadable data; requireHealthy turns it into
     * an exception.
     */
    private final String blockedReason;

    public UnitRoster() { this(null); }

    private UnitRoster(String blockedReason) { this.blockedReason = blockedReason; }

    public static UnitRoster get(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // The backing map is unsynchronized, so access off the server thread is refused.
        if (!server.m_18695_()) throw new IllegalStateException("Managed unit roster must be accessed on the server thread");
        return readOrCreate(server.m_129783_().m_8895_(),
                () -> server.m_129843_(LevelResource.f_78182_).resolve("data").resolve(DATA_NAME + ".dat"));
    }

    static UnitRoster readOrCreate(DimensionDataStorage storage, Path dataFile) {
        return readOrCreate(storage, () -> dataFile);
    }

    /**
     * A load failure becomes a blocked roster instead of an exception. When storage finds no data
     * but the file exists on disk, a blocked roster is also returned, so an unreadable file is
     * never silently replaced by an empty one. Storage keeps whichever roster it created, so later
     * calls keep failing until the file is recovered.
     */
    private static UnitRoster readOrCreate(DimensionDataStorage storage, Supplier<Path> dataFile) {
        UnitRoster roster = storage.m_164861_(
                tag -> { try { return load(tag); } catch (RuntimeException exception) {
                    return new UnitRoster("Invalid saved roster: " + exception.getMessage()); } },
                () -> { Path file = dataFile.get(); return Files.notExists(file)
                        ? new UnitRoster()
                        : new UnitRoster("Existing roster file could not be read: " + file); },
                DATA_NAME);
        roster.requireHealthy();
        return roster;
    }

    public static UnitRoster load(CompoundTag tag) {
        Objects.requireNonNull(tag, "tag");
        // 3 = int tag, 10 = compound tag
        if (!tag.m_128425_("schemaVersion", 3) || tag.m_128451_("schemaVersion") != SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported or missing managed unit roster schemaVersion");
        }
        if (!(tag.m_128423_("units") instanceof ListTag list)
                || (!list.isEmpty() && list.m_7264_() != 10)) {
            throw new IllegalArgumentException("Managed unit roster units must be a list of compounds");
        }
        UnitRoster roster = new UnitRoster();
        for (int index = 0; index < list.size(); index++) {
            UnitIdentity identity;
            try {
                identity = UnitIdentityCodec.decode(list.m_128728_(index));
            } catch (RuntimeException exception) {
                throw new IllegalArgumentException("Invalid managed unit roster row " + index, exception);
            }
            // Two rows for the same entity UUID fail the whole load rather than letting one
            // overwrite the other.
            if (roster.units.putIfAbsent(identity.entityId(), identity) != null) {
                throw new IllegalArgumentException("Duplicate managed unit entity UUID: " + identity.entityId());
            }
        }
        return roster;
    }

    /**
     * Returns a copy, so callers can iterate while the roster changes.
     */
    public Collection<UnitIdentity> entries() { requireHealthy(); return List.copyOf(units.values()); }
    public Optional<UnitIdentity> find(UUID entityId) { requireHealthy(); return Optional.ofNullable(units.get(Objects.requireNonNull(entityId, "entityId"))); }
    public int count(UUID ownerId, UnitRank rank) {
        requireHealthy();
        Objects.requireNonNull(ownerId, "ownerId"); Objects.requireNonNull(rank, "rank");
        int count = 0;
        for (UnitIdentity identity : units.values()) if (identity.ownerId().equals(ownerId) && identity.rank() == rank) ++count;
        return count;
    }

    /**
     * Accept a same-entity promotion/demotion without counting its superseded rank.
     * Limits are checked before an entity is registered, except while a natural
     * world spawn is in progress for the owner.
     */
    public void checkAdmission(UnitIdentity identity, int maxBoss, int maxMini) {
        requireHealthy();
        Objects.requireNonNull(identity, "identity");
        if (maxBoss < 0 || maxMini < 0) throw new IllegalArgumentException("Managed boss and miniboss limits cannot be negative");
        // Re-admitting the same entity at the same rank returns early. On a rank change the old
        // row still holds the old rank, so it is not counted against the new rank's limit.
        UnitIdentity previous = units.get(identity.entityId());
        if (previous != null) {
            requireSameOwner(previous, identity);
            if (previous.rank() == identity.rank()) return;
        }
        if (NaturalArmy.worldSpawnInProgress(identity.ownerId())) return;
        int limit = switch (identity.rank()) {
            case NORMAL -> Integer.MAX_VALUE;
            case BOSS -> maxBoss;
            case MINIBOSS -> maxMini;
        };
        // Example: an owner with 2 bosses and maxBoss 2 gets count 2 >= 2, so a third boss is
        // refused; with maxBoss 0 every boss is refused.
        if (identity.rank() != UnitRank.NORMAL && count(identity.ownerId(), identity.rank()) >= limit) {
            throw new IllegalStateException("Managed " + identity.rank().name().toLowerCase(Locale.ROOT)
                    + " limit reached for this player (maximum " + limit + ")");
        }
    }

    public void put(UnitIdentity identity, int maxBoss, int maxMini) {
        checkAdmission(identity, maxBoss, maxMini);
        // The map returns the replaced row, so the data is only marked dirty when the row is new
        // or differs.
        if (!identity.equals(units.put(identity.entityId(), identity))) m_77762_();
    }

    /** Validates an ownership transfer without mutating the roster. */
    public void checkTransfer(List<UnitIdentity> replacements, UUID previous, int maxBoss, int maxMini) {
        requireHealthy();
        // At least one row is required and no entity may appear twice.
        if (replacements.isEmpty() || replacements.stream().map(UnitIdentity::entityId).distinct().count() != replacements.size()) {
            throw new IllegalArgumentException("Invalid ownership transfer");
        }
        UUID owner = replacements.get(0).ownerId();
        for (UnitIdentity replacement : replacements) {
            UnitIdentity existing = units.get(replacement.entityId());
            // Every entity must already be registered to previous, all replacements must share one
            // new owner, and rank, category and faction must stay the same; only the owner may
            // change.
            if (existing == null || !existing.ownerId().equals(previous)
                    || !replacement.ownerId().equals(owner)
                    || existing.rank() != replacement.rank()
                    || existing.category() != replacement.category()
                    || !existing.factionId().equals(replacement.factionId())) {
                throw new IllegalArgumentException("Unit ownership changed");
            }
        }
        for (UnitRank rank : List.of(UnitRank.BOSS, UnitRank.MINIBOSS)) {
            // Moved units count as new only when the owner actually changes. Example: an owner
            // with 1 boss, maxBoss 2, receiving 2 bosses gives 1 + 2 = 3 > 2 and is refused.
            long added = replacements.stream().filter(i -> i.rank() == rank && !previous.equals(owner)).count();
            int limit = rank == UnitRank.BOSS ? maxBoss : maxMini;
            if (count(owner, rank) + added > limit) throw new IllegalStateException("Army " + rank.name().toLowerCase() + " limit reached");
        }
    }

    public void transfer(List<UnitIdentity> replacements, UUID previous, int maxBoss, int maxMini) {
        // Validation runs before any row is written, so a refused transfer leaves the roster
        // unchanged.
        checkTransfer(replacements, previous, maxBoss, maxMini);
        for (UnitIdentity identity : replacements) units.put(identity.entityId(), identity);
        m_77762_();
    }

    /**
     * Re-register an identity decoded from the entity itself. Existing rows
     * remain authoritative; a differing identity for the same entity is rejected.
     */
    public void restore(UnitIdentity identity) {
        requireHealthy();
        Objects.requireNonNull(identity, "identity");
        UnitIdentity previous = units.get(identity.entityId());
        if (previous != null) {
            // An owner mismatch is reported before any other difference.
            requireSameOwner(previous, identity);
            if (!previous.equals(identity)) {
                throw new IllegalStateException(
                        "Persisted entity identity conflicts with the managed unit roster: "
                                + identity.entityId());
            }
            return;
        }
        // New rows restored this way skip the boss and miniboss limits.
        units.put(identity.entityId(), identity);
        m_77762_();
    }

    public boolean remove(UUID entityId) {
        requireHealthy();
        // Only a real removal marks the data dirty.
        if (units.remove(Objects.requireNonNull(entityId, "entityId")) != null) { m_77762_(); return true; }
        return false;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // A blocked roster refuses to save.
        requireHealthy();
        Objects.requireNonNull(tag, "tag");
        tag.m_128405_("schemaVersion", SCHEMA_VERSION);
        ListTag list = new ListTag();
        for (UnitIdentity identity : units.values()) list.add(UnitIdentityCodec.encode(identity));
        tag.m_128365_("units", list);
        return tag;
    }

    private static void requireSameOwner(UnitIdentity previous, UnitIdentity replacement) {
        if (!previous.ownerId().equals(replacement.ownerId())) {
            throw new IllegalStateException("Cannot transfer a managed unit to another owner: " + replacement.entityId());
        }
    }

    private void requireHealthy() {
        if (blockedReason != null) {
            throw new IllegalStateException("Managed unit roster is unavailable; recover its saved data before restarting the world. " + blockedReason);
        }
    }
}
