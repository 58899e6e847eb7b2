// Stand-in for the Hundred Years War mod's RelationOwnerMarkedEntity (not the real class): the relation owner marker HYW mixes into mobs, kept here in the entity's persistent data.
package ydmsama.hundred_years_war.main.utils;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public interface RelationOwnerMarkedEntity {
    String OWNER_KEY = "hundred_years_war:relation_owner";
    String NULL_OWNER_KEY = "hundred_years_war:relation_null_owner";

    private CompoundTag hyw$markerData() {
        return ((Entity) this).getPersistentData();
    }

    default boolean hyw$hasRelationIdentityMarker() {
        return hyw$markerData().m_128403_(OWNER_KEY) || hyw$markerData().m_128471_(NULL_OWNER_KEY);
    }

    default UUID hyw$getMarkedRelationOwnerUUID() {
        return hyw$markerData().m_128403_(OWNER_KEY) ? hyw$markerData().m_128342_(OWNER_KEY) : null;
    }

    default boolean hyw$isKnownNullRelationOwner() {
        return hyw$markerData().m_128471_(NULL_OWNER_KEY);
    }

    default void hyw$markRelationOwnerUUID(UUID owner) {
        if (owner == null) {
            hyw$markKnownNullRelationOwner();
            return;
        }
        hyw$markerData().m_128473_(NULL_OWNER_KEY);
        hyw$markerData().m_128362_(OWNER_KEY, owner);
    }

    default void hyw$markKnownNullRelationOwner() {
        hyw$markerData().m_128473_(OWNER_KEY);
        hyw$markerData().m_128379_(NULL_OWNER_KEY, true);
    }

    default void hyw$clearRelationIdentityMarker() {
        hyw$markerData().m_128473_(OWNER_KEY);
        hyw$markerData().m_128473_(NULL_OWNER_KEY);
    }
}
