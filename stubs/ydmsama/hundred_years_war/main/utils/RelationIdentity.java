// Stand-in for the Hundred Years War mod's RelationIdentity (not the real class): whose side an entity is on, if that is known.
package ydmsama.hundred_years_war.main.utils;

import java.util.Objects;
import java.util.UUID;

public final class RelationIdentity {
    private static final RelationIdentity UNKNOWN = new RelationIdentity(false, null);
    private static final RelationIdentity KNOWN_NULL_OWNER = new RelationIdentity(true, null);

    private final boolean known;
    private final UUID ownerUUID;

    private RelationIdentity(boolean known, UUID ownerUUID) {
        this.known = known;
        this.ownerUUID = ownerUUID;
    }

    /** Owned by the given player; a null owner means known to have none. */
    public static RelationIdentity owner(UUID ownerUUID) {
        return ownerUUID == null ? KNOWN_NULL_OWNER : new RelationIdentity(true, ownerUUID);
    }

    /** Known to belong to nobody (HYW's wild armies). */
    public static RelationIdentity knownNullOwner() {
        return KNOWN_NULL_OWNER;
    }

    public static RelationIdentity unknown() {
        return UNKNOWN;
    }

    public boolean isKnown() {
        return known;
    }

    public boolean isKnownNullOwner() {
        return known && ownerUUID == null;
    }

    public boolean hasOwnerUUID() {
        return ownerUUID != null;
    }

    public UUID ownerUUID() {
        return ownerUUID;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RelationIdentity identity && identity.known == known
                && Objects.equals(identity.ownerUUID, ownerUUID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(known, ownerUUID);
    }

    @Override
    public String toString() {
        return !known ? "RelationIdentity[unknown]" : "RelationIdentity[owner=" + ownerUUID + "]";
    }
}
