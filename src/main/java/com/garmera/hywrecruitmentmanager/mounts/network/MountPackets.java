/*
 * Encodes and decodes MountRequest and MountResponse for the mounts channel. Each decoder first
 * caps the buffer size, then reads fields in the encoder's order. It builds the record so the
 * record's constructor checks apply, then rejects any leftover bytes. Any runtime failure along
 * the way becomes a DecoderException.
 */
package com.garmera.hywrecruitmentmanager.mounts.network;

import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class MountPackets {
    public static final int MAX_DIMENSION_LENGTH = 256;
    /**
     * This is 65536 bytes. A request or response buffer larger than this is rejected before any
     * field is read.
     */
    public static final int MAX_PACKET_BYTES = 64 * 1024;

    private MountPackets() {
    }

    public static void encodeRequest(MountRequest request, FriendlyByteBuf buffer) {
        buffer.m_130072_(request.dimension().toString(), MAX_DIMENSION_LENGTH);
        buffer.m_130103_(request.selectionRevision()).m_130103_(request.requestId());
        buffer.writeByte(request.action().wireId());
        // Only BOARD and SEAT carry a payload after the action byte; DISMOUNT and AUTONOMOUS end
        // there.
        switch (request.action()) {
            case BOARD -> buffer.m_130077_(request.mount());
            case SEAT -> buffer.writeBoolean(request.seat().automatic())
                    .writeDouble(request.seat().x()).writeDouble(request.seat().y()).writeDouble(request.seat().z());
            default -> { }
        }
    }

    public static MountRequest decodeRequest(FriendlyByteBuf buffer) {
        try {
            requireBounded(buffer);
            var dimension = new ResourceLocation(buffer.m_130136_(MAX_DIMENSION_LENGTH));
            var selectionRevision = buffer.m_130258_();
            var requestId = buffer.m_130258_();
            // An unknown action byte makes fromWireId throw IllegalArgumentException, which the
            // catch below turns into a DecoderException.
            var action = MountRequest.Action.fromWireId(buffer.readUnsignedByte());
            UUID mount = null;
            SeatSpec seat = null;
            switch (action) {
                case BOARD -> mount = buffer.m_130259_();
                // The seat flag goes through the strict readBoolean, so a byte of 2 fails instead
                // of reading as true.
                case SEAT -> seat = new SeatSpec(readBoolean(buffer), buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                default -> { }
            }
            // Building the record applies its checks, such as non-negative ids and a payload that
            // matches the action, before the trailing-byte check runs.
            var request = new MountRequest(dimension, selectionRevision, requestId, action, mount, seat);
            requireEnd(buffer);
            return request;
        } catch (DecoderException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new DecoderException("Invalid mount request", exception);
        }
    }

    public static void encodeResponse(MountResponse response, FriendlyByteBuf buffer) {
        buffer.m_130103_(response.requestId()).writeBoolean(response.accepted());
        buffer.m_130072_(response.reason(), MountResponse.MAX_KEY_LENGTH).m_130130_(response.units().size());
        for (var unit : response.units())
            buffer.m_130077_(unit.entityId()).m_130072_(unit.status(), MountResponse.MAX_KEY_LENGTH);
    }

    public static MountResponse decodeResponse(FriendlyByteBuf buffer) {
        try {
            requireBounded(buffer);
            long requestId = buffer.m_130258_();
            boolean accepted = readBoolean(buffer);
            String reason = buffer.m_130136_(MountResponse.MAX_KEY_LENGTH);
            int count = buffer.m_130242_();
            // The count is checked against the range 0 to 256 before the list is sized, so a count
            // of 300 fails without allocating anything.
            if (count < 0 || count > MountResponse.MAX_UNITS) throw new DecoderException("Invalid mount result count");
            var units = new ArrayList<MountResponse.UnitResult>(count);
            for (int i = 0; i < count; i++)
                units.add(new MountResponse.UnitResult(buffer.m_130259_(), buffer.m_130136_(MountResponse.MAX_KEY_LENGTH)));
            var response = new MountResponse(requestId, accepted, reason, units);
            requireEnd(buffer);
            return response;
        } catch (DecoderException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new DecoderException("Invalid mount response", exception);
        }
    }

    private static boolean readBoolean(FriendlyByteBuf buffer) {
        // Accepts only 0 and 1. Every other byte fails decoding, whereas Netty's own readBoolean
        // would read it as true.
        int value = buffer.readUnsignedByte();
        if (value > 1) throw new DecoderException("Invalid mount boolean");
        return value == 1;
    }

    private static void requireBounded(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_PACKET_BYTES) throw new DecoderException("Mount packet exceeds size limit");
    }

    private static void requireEnd(FriendlyByteBuf buffer) {
        if (buffer.isReadable()) throw new DecoderException("Trailing mount packet data");
    }
}
