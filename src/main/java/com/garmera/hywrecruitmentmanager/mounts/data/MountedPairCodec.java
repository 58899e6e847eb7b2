/*
 * Converts MountedPair and SeatSpec to and from CompoundTag NBT, writing schemaVersion and
 * checking each field's tag type on read. decode checks the version, reads both UUIDs through uuid
 * and the seat through decodeSeat, then leaves range and identity checks to the record
 * constructors. Bad stored data therefore comes out as IllegalArgumentException.
 */
package com.garmera.hywrecruitmentmanager.mounts.data;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class MountedPairCodec {
    /**
     * decode rejects any tag whose schemaVersion differs, so raising this value makes data written
     * with the old value unreadable.
     */
    public static final int SCHEMA_VERSION = 1;

    private MountedPairCodec() {
    }

    public static CompoundTag encode(MountedPair pair) {
        Objects.requireNonNull(pair, "pair");
        CompoundTag result = new CompoundTag();
        result.m_128405_("schemaVersion", SCHEMA_VERSION);
        result.m_128362_("riderId", pair.riderId());
        result.m_128362_("mountId", pair.mountId());
        result.m_128365_("seat", encodeSeat(pair.seat()));
        return result;
    }

    public static MountedPair decode(CompoundTag tag) {
        Objects.requireNonNull(tag, "tag");
        // NBT tag type ids: 1 byte, 3 int, 6 double, 10 compound, 11 int array
        require(tag, "schemaVersion", 3);
        if (tag.m_128451_("schemaVersion") != SCHEMA_VERSION) throw new IllegalArgumentException("Unsupported mounted pair schema");
        require(tag, "seat", 10);
        // The record constructor still runs after the fields decode, so stored data with a rider
        // equal to its mount is rejected there.
        return new MountedPair(uuid(tag, "riderId"), uuid(tag, "mountId"), decodeSeat(tag.m_128469_("seat")));
    }

    public static CompoundTag encodeSeat(SeatSpec seat) {
        Objects.requireNonNull(seat, "seat");
        CompoundTag result = new CompoundTag();
        result.m_128379_("automatic", seat.automatic());
        result.m_128347_("x", seat.x());
        result.m_128347_("y", seat.y());
        result.m_128347_("z", seat.z());
        return result;
    }

    public static SeatSpec decodeSeat(CompoundTag tag) {
        require(tag, "automatic", 1);
        require(tag, "x", 6);
        require(tag, "y", 6);
        require(tag, "z", 6);
        // Only 0 or 1 is accepted; any other byte counts as corrupt instead of as true.
        int flag = tag.m_128445_("automatic");
        if (flag != 0 && flag != 1) throw new IllegalArgumentException("Invalid automatic seat flag");
        // The coordinates go through SeatSpec's constructor, so non-finite values, values beyond
        // ±16, or an automatic seat with a nonzero offset throw there.
        return new SeatSpec(flag == 1, tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"));
    }

    private static UUID uuid(CompoundTag tag, String name) {
        require(tag, name, 11);
        // The int-array type check alone does not guarantee a UUID, so m_128403_ is checked before
        // reading.
        if (!tag.m_128403_(name)) throw new IllegalArgumentException("Invalid mounted pair UUID: " + name);
        return tag.m_128342_(name);
    }

    private static void require(CompoundTag tag, String name, int type) {
        // Missing fields and fields of the wrong type both fail this comparison, and a null tag
        // throws the same exception instead of a NullPointerException.
        if (tag == null || tag.m_128435_(name) != type) throw new IllegalArgumentException("Invalid mounted pair field: " + name);
    }
}
