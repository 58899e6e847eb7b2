/*
 * Encodes a UnitIdentity (two random UUIDs, "mercenary", SIEGE, MINIBOSS) and expects decode to
 * return an equal value. decode must throw IllegalArgumentException on an empty tag, and again
 * after the tag's category is overwritten with an unknown id.
 */
package com.garmera.hywrecruitmentmanager.unit.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class UnitIdentityCodecTest {
    @Test
    void roundTripsAndRejectsBadTags() {
        UnitIdentity identity = new UnitIdentity(UUID.randomUUID(), UUID.randomUUID(), "mercenary",
                UnitCategory.SIEGE, UnitRank.MINIBOSS);
        CompoundTag tag = UnitIdentityCodec.encode(identity);
        assertEquals(identity, UnitIdentityCodec.decode(tag));
        assertThrows(IllegalArgumentException.class, () -> UnitIdentityCodec.decode(new CompoundTag()));
        tag.m_128359_("category", "dragons");
        assertThrows(IllegalArgumentException.class, () -> UnitIdentityCodec.decode(tag));
    }
}
