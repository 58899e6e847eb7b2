/*
 * Writes the two UUIDs and three strings of a UnitIdentity into a CompoundTag and rebuilds the
 * record from one, keeping category and rank as their string ids.
 */
package com.garmera.hywrecruitmentmanager.unit.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Stores a unit identity as NBT; decoding rejects incomplete tags. */
public final class UnitIdentityCodec {
    private UnitIdentityCodec() {
    }

    public static CompoundTag encode(UnitIdentity identity) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("entityId", identity.entityId());
        tag.m_128362_("ownerId", identity.ownerId());
        tag.m_128359_("factionId", identity.factionId());
        tag.m_128359_("category", identity.category().id());
        tag.m_128359_("rank", identity.rank().id());
        return tag;
    }

    public static UnitIdentity decode(CompoundTag tag) {
        // All five keys are checked before anything is read, so a partial tag throws instead of
        // yielding a record with missing parts.
        if (tag == null || !tag.m_128403_("entityId") || !tag.m_128403_("ownerId")
                || !tag.m_128425_("factionId", Tag.TAG_STRING) || !tag.m_128425_("category", Tag.TAG_STRING)
                || !tag.m_128425_("rank", Tag.TAG_STRING))
            throw new IllegalArgumentException("Incomplete managed unit identity");
        // The checks above only prove that strings are present, so an unknown category or rank id
        // such as "boss2" still throws from fromId.
        return new UnitIdentity(tag.m_128342_("entityId"), tag.m_128342_("ownerId"), tag.m_128461_("factionId"),
                UnitCategory.fromId(tag.m_128461_("category")), UnitRank.fromId(tag.m_128461_("rank")));
    }
}
