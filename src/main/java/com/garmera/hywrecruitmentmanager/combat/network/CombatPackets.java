/*
 * Turns combat requests and responses into byte buffers and back, using a fixed field order that
 * each encoder and its decoder share. Decoding checks the buffer size first, then reads the
 * fields, builds the record and insists that no bytes are left over. Any RuntimeException raised
 * along the way becomes a DecoderException, including IllegalArgumentException from record
 * constructors and unknown action ids. CombatRequest and CombatResponse share the length and count
 * limits defined here.
 */
package com.garmera.hywrecruitmentmanager.combat.network;

import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Strict bounded binary codec for all combat payloads. */
public final class CombatPackets {
    /**
     * CombatRequest's constructor checks against the same limit, so any request that was built can
     * also be encoded.
     */
    public static final int MAX_DIMENSION_LENGTH = 256;
    /**
     * 64 * 1024 = 65,536 readable bytes, checked once before any field is read.
     */
    public static final int MAX_PACKET_BYTES = 64 * 1024;

    private CombatPackets() {}

    /**
     * Writes dimension, selection revision, request id, action wire id and queued flag, then the
     * fields that action needs; decodeRequest must read them in the same order.
     */
    public static void encodeRequest(CombatRequest request, FriendlyByteBuf buffer) {
        buffer.m_130072_(request.dimension().toString(), MAX_DIMENSION_LENGTH);
        buffer.m_130103_(request.selectionRevision()).m_130103_(request.requestId());
        // writeByte keeps the low 8 bits, and wire ids 0 through 8 fit, so readUnsignedByte on the
        // other side gets the same value back.
        buffer.writeByte(request.action().wireId()).writeBoolean(request.queued());
        switch (request.action()) {
            case ATTACK -> buffer.m_130077_(request.target());
            case ATTACK_MOVE, POINT -> buffer.writeDouble(request.position().f_82479_)
                    .writeDouble(request.position().f_82480_)
                    .writeDouble(request.position().f_82481_);
            case STANCE -> buffer.m_130072_(request.stance().id(), 64);
            // The constructor keeps mode between 0 and 2 for these actions, so one byte holds it.
            case SHIELD_MODE, RANGED_MODE, FORM_MODE -> buffer.writeByte(request.mode());
            default -> {
                // Marker-only payloads intentionally carry no optional fields.
            }
        }
    }

    /**
     * Reads the fields in the order encodeRequest writes them, and throws DecoderException for
     * anything malformed.
     */
    public static CombatRequest decodeRequest(FriendlyByteBuf buffer) {
        try {
            requireBounded(buffer);
            ResourceLocation dimension = new ResourceLocation(buffer.m_130136_(MAX_DIMENSION_LENGTH));
            long revision = buffer.m_130258_();
            long requestId = buffer.m_130258_();
            CombatRequest.Action action = CombatRequest.Action.fromWireId(buffer.readUnsignedByte());
            boolean queued = readBoolean(buffer);
            UUID target = null;
            Vec3 position = null;
            CombatStance stance = null;
            // -1 is the value the CombatRequest constructor requires for actions that are not
            // modes.
            int mode = -1;
            switch (action) {
                case ATTACK -> target = buffer.m_130259_();
                case ATTACK_MOVE, POINT -> position = new Vec3(
                        buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                case STANCE -> {
                    String id = buffer.m_130136_(64);
                    for (CombatStance candidate : CombatStance.values()) {
                        if (candidate.id().equals(id)) {
                            stance = candidate;
                        }
                    }
                    if (stance == null) {
                        // A stance id that is not in CombatStance cannot be decoded into the
                        // record, so the packet is rejected.
                        throw new DecoderException("Unknown combat stance");
                    }
                }
                case SHIELD_MODE, RANGED_MODE, FORM_MODE -> mode = buffer.readUnsignedByte();
                default -> {
                    // Marker-only payloads intentionally carry no optional fields.
                }
            }
            // The constructor applies the rules that link fields together, so a decoded
            // ATTACK_MOVE with coordinates beyond the limit is rejected here.
            CombatRequest result = new CombatRequest(dimension, revision, requestId,
                    action, target, position, stance, queued, mode);
            // Checked after building the record, so a STOP packet with even one extra byte is
            // rejected.
            requireEnd(buffer);
            return result;
        } catch (DecoderException failure) {
            throw failure;
        } catch (RuntimeException failure) {
            throw new DecoderException("Invalid combat request", failure);
        }
    }

    public static void encodeResponse(CombatResponse response, FriendlyByteBuf buffer) {
        buffer.m_130103_(response.requestId()).writeBoolean(response.accepted());
        // The unit count comes from the list size, which CombatResponse already keeps at MAX_UNITS
        // or fewer.
        buffer.m_130072_(response.reason(), CombatResponse.MAX_KEY_LENGTH).m_130130_(response.units().size());
        for (CombatResponse.UnitResult unit : response.units()) {
            buffer.m_130077_(unit.entityId()).m_130072_(unit.status(), CombatResponse.MAX_KEY_LENGTH);
        }
    }

    public static CombatResponse decodeResponse(FriendlyByteBuf buffer) {
        try {
            requireBounded(buffer);
            long requestId = buffer.m_130258_();
            boolean accepted = readBoolean(buffer);
            String reason = buffer.m_130136_(CombatResponse.MAX_KEY_LENGTH);
            int count = buffer.m_130242_();
            // The count is checked before the ArrayList is sized, so a count of 1,000,000 or -5
            // never reaches the allocation.
            if (count < 0 || count > CombatResponse.MAX_UNITS) {
                throw new DecoderException("Invalid combat result count");
            }
            ArrayList<CombatResponse.UnitResult> units = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                units.add(new CombatResponse.UnitResult(
                        buffer.m_130259_(), buffer.m_130136_(CombatResponse.MAX_KEY_LENGTH)));
            }
            // The constructor rejects bad keys and repeated unit UUIDs in the decoded list.
            CombatResponse result = new CombatResponse(requestId, accepted, reason, units);
            requireEnd(buffer);
            return result;
        } catch (DecoderException failure) {
            throw failure;
        } catch (RuntimeException failure) {
            throw new DecoderException("Invalid combat response", failure);
        }
    }

    private static boolean readBoolean(FriendlyByteBuf buffer) {
        // Netty's readBoolean treats any nonzero byte as true; here only 0 and 1 are accepted, so
        // a byte of 2 fails.
        int value = buffer.readUnsignedByte();
        if (value > 1) {
            throw new DecoderException("Invalid combat boolean");
        }
        return value == 1;
    }

    private static void requireBounded(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_PACKET_BYTES) {
            throw new DecoderException("Combat packet exceeds size limit");
        }
    }

    private static void requireEnd(FriendlyByteBuf buffer) {
        // Also covers a payload that should be empty, such as CLEAR_POINT.
        if (buffer.isReadable()) {
            throw new DecoderException("Trailing combat packet data");
        }
    }
}
