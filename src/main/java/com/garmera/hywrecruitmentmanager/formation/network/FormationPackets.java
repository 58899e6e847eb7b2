/*
 * Converts formation requests and responses to and from a FriendlyByteBuf, with each decoder
 * reading fields in exactly the order its encoder writes them. A request carries a layout block
 * only for PLACE, FACE and FACE_TARGET, so the action byte decides whether the decoder reads one.
 * Decoding runs the record constructors, so the range checks of FormationRequest, FormationSpec
 * and FormationResponse also apply to received data, and any runtime failure surfaces as a
 * DecoderException.
 */
package com.garmera.hywrecruitmentmanager.formation.network;

import com.garmera.hywrecruitmentmanager.formation.layout.FormationLayout;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationShape;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationSpec;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Wire format for formation requests and responses.
 *
 * <p>The request contains the dimension and selection revision but no selected-entity list.
 * Decoding rejects unknown ids, invalid flags and trailing bytes.
 */
public final class FormationPackets {

    /**
     * Serves both as the string bound on the wire and in FormationRequest's own length check, so
     * the two limits match.
     */
    public static final int MAX_DIMENSION_LENGTH = 256;

    private FormationPackets() {}

    public static void encodeRequest(FormationRequest request, FriendlyByteBuf buf) {
        // Order is dimension, selection revision, request id, action byte, queued flag, then the
        // optional layout block; decodeRequest relies on this order.
        buf.m_130072_(request.dimension().toString(), MAX_DIMENSION_LENGTH);
        buf.m_130103_(request.selectionRevision());
        buf.m_130103_(request.requestId());
        buf.writeByte(request.action().wireId());
        buf.writeBoolean(request.queued());
        if (request.action() == FormationRequest.Action.PLACE
            || request.action() == FormationRequest.Action.FACE
            || request.action() == FormationRequest.Action.FACE_TARGET) {
            writePosition(buf, request.anchor());
            // The shape goes out as the fixed id from shapeId, not the enum ordinal, so reordering
            // FormationShape leaves the wire format unchanged.
            buf.writeByte(shapeId(request.spec().shape()));
            buf.m_130130_(request.spec().columns());
            buf.writeDouble(request.spec().gap());
            buf.writeFloat(request.spec().yaw());
            buf.writeDouble(request.spec().dragFrontage());
        }
    }

    public static FormationRequest decodeRequest(FriendlyByteBuf buf) {
        try {
            ResourceLocation dimension = new ResourceLocation(buf.m_130136_(MAX_DIMENSION_LENGTH));
            long revision = buf.m_130258_();
            long requestId = buf.m_130258_();
            // An unknown action byte throws IllegalArgumentException from fromWireId, which the
            // catch below turns into a DecoderException.
            var action = FormationRequest.Action.fromWireId(buf.readUnsignedByte());
            boolean queued = readBoolean(buf);
            Vec3 anchor = null;
            FormationSpec spec = null;
            if (action == FormationRequest.Action.PLACE
                || action == FormationRequest.Action.FACE
                || action == FormationRequest.Action.FACE_TARGET) {
                anchor = readPosition(buf);
                FormationShape shape = shapeFromId(buf.readUnsignedByte());
                // FormationSpec validates and normalises what was read: a yaw of 270 becomes 270 -
                // 360 = -90, and 0 columns are rejected.
                spec = new FormationSpec(shape, buf.m_130242_(),
                    buf.readDouble(), buf.readFloat(), buf.readDouble());
            }
            FormationRequest request = new FormationRequest(
                dimension, revision, requestId, action, anchor, spec, queued);
            // The end check runs after construction, so a packet with a valid body but extra bytes
            // is still rejected.
            requireEnd(buf);
            return request;
        } catch (DecoderException exception) {
            // DecoderExceptions from the helpers are rethrown unchanged so they are not wrapped
            // twice; other runtime exceptions, including the constructors'
            // IllegalArgumentException and reads past the end of the buffer, are wrapped below.
            throw exception;
        } catch (RuntimeException exception) {
            throw new DecoderException("Invalid formation request", exception);
        }
    }

    public static void encodeResponse(FormationResponse response, FriendlyByteBuf buf) {
        buf.m_130103_(response.requestId());
        buf.writeBoolean(response.accepted());
        buf.m_130072_(response.reason(), FormationResponse.MAX_REASON_LENGTH);
        // The count precedes the slots so the decoder can check it before reading any slot.
        buf.m_130130_(response.slots().size());
        for (FormationLayout.Slot slot : response.slots()) {
            buf.m_130077_(slot.memberId());
            writePosition(buf, slot.target());
            buf.writeFloat(slot.yaw());
        }
    }

    public static FormationResponse decodeResponse(FriendlyByteBuf buf) {
        try {
            long requestId = buf.m_130258_();
            boolean accepted = readBoolean(buf);
            String reason = buf.m_130136_(FormationResponse.MAX_REASON_LENGTH);
            int count = buf.m_130242_();
            // Checking before allocation keeps the list capacity within MAX_MEMBERS; a rejected
            // response announcing any slots fails here as well.
            if (count < 0 || count > FormationLayout.MAX_MEMBERS || !accepted && count != 0) {
                throw new DecoderException("Invalid formation result count");
            }
            ArrayList<FormationLayout.Slot> slots = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                // Arguments are evaluated left to right, giving member UUID, then x, y, z, then
                // yaw, matching encodeResponse.
                slots.add(new FormationLayout.Slot(buf.m_130259_(), readPosition(buf), buf.readFloat()));
            }
            FormationResponse response = new FormationResponse(requestId, accepted, reason, slots);
            requireEnd(buf);
            return response;
        } catch (DecoderException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new DecoderException("Invalid formation response", exception);
        }
    }

    private static void writePosition(FriendlyByteBuf buf, Vec3 position) {
        buf.writeDouble(position.f_82479_);
        buf.writeDouble(position.f_82480_);
        buf.writeDouble(position.f_82481_);
    }

    private static Vec3 readPosition(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /**
     * Only 0 and 1 are accepted, so a flag byte of 2 fails decoding.
     */
    private static boolean readBoolean(FriendlyByteBuf buf) {
        int value = buf.readUnsignedByte();
        if (value > 1) throw new DecoderException("Invalid formation boolean flag");
        return value == 1;
    }

    private static int shapeId(FormationShape shape) {
        // These ids and those in shapeFromId must stay paired; a new shape needs a case in both
        // with an unused id.
        return switch (shape) {
            case LINE -> 0;
            case COLUMN -> 1;
            case GRID -> 2;
            case WEDGE -> 3;
            case CIRCLE -> 4;
        };
    }

    private static FormationShape shapeFromId(int id) {
        return switch (id) {
            case 0 -> FormationShape.LINE;
            case 1 -> FormationShape.COLUMN;
            case 2 -> FormationShape.GRID;
            case 3 -> FormationShape.WEDGE;
            case 4 -> FormationShape.CIRCLE;
            // Any id outside 0 to 4, such as 5, fails decoding.
            default -> throw new DecoderException("Unknown formation shape: " + id);
        };
    }

    private static void requireEnd(FriendlyByteBuf buf) {
        // A single unread byte fails the whole packet.
        if (buf.isReadable()) throw new DecoderException("Trailing bytes in formation packet");
    }
}
