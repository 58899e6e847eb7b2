/*
 * Serializes movement requests and responses to and from a FriendlyByteBuf and rebuilds them on
 * receipt, with each decode method reading fields in exactly the order its encode method writes
 * them. A request carries a dimension, selection revision, request ID, queued flag and one order;
 * a response carries the acknowledged request ID, an overall result and up to 256 per-unit
 * results, each optionally followed by a route of orders. An order is an action wire byte followed
 * by a payload chosen by the action: three doubles for MOVE and PATROL, a UUID for FOLLOW, nothing
 * for the rest. Decoding turns IllegalArgumentException into DecoderException and rejects packets
 * with leftover bytes.
 */
package com.garmera.hywrecruitmentmanager.movement.network;

import com.garmera.hywrecruitmentmanager.movement.data.MovementAction;
import com.garmera.hywrecruitmentmanager.movement.data.MovementOrder;
import com.garmera.hywrecruitmentmanager.movement.data.MovementQueue;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class MovementPackets {
    /**
     * Shared length cap for the dimension ID: both string calls pass it, and MovementRequest
     * rejects longer IDs at construction, so the encoder never receives one.
     */
    public static final int MAX_DIMENSION_LENGTH = 256;

    private MovementPackets() {
    }

    public static void encodeRequest(MovementRequest request, FriendlyByteBuf buffer) {
        // Field order here is the wire format; decodeRequest reads the same fields in the same
        // sequence, so adding or reordering a field means changing both methods.
        buffer.m_130072_(request.dimension().toString(), MAX_DIMENSION_LENGTH);
        buffer.m_130103_(request.selectionRevision());
        buffer.m_130103_(request.requestId());
        buffer.writeBoolean(request.queued());
        // The action byte precedes the payload so the decoder knows which payload shape follows.
        buffer.writeByte(request.order().action().wireId());
        switch (request.order().action()) {
            case MOVE, PATROL -> {
                buffer.writeDouble(request.order().target().f_82479_);
                buffer.writeDouble(request.order().target().f_82480_);
                buffer.writeDouble(request.order().target().f_82481_);
            }
            case FOLLOW -> buffer.m_130077_(request.order().followTarget());
            // STOP and HOLD carry no payload; the action byte alone is enough to rebuild them.
            default -> {
            }
        }
    }

    public static MovementRequest decodeRequest(FriendlyByteBuf buffer) {
        try {
            ResourceLocation dimension = new ResourceLocation(
                buffer.m_130136_(MAX_DIMENSION_LENGTH)
            );
            long selectionRevision = buffer.m_130258_();
            long requestId = buffer.m_130258_();
            // The boolean is read as an unsigned byte so any value other than 0 or 1 is rejected
            // instead of silently becoming true.
            int queuedFlag = buffer.readUnsignedByte();
            if (queuedFlag > 1) {
                throw new DecoderException("Invalid movement queue flag");
            }
            MovementAction action =
                MovementAction.fromWireId(buffer.readUnsignedByte());
            // The switch expression has no default, so it must cover every MovementAction
            // constant; adding an action will not compile here until its payload is decoded.
            MovementOrder order = switch (action) {
                case MOVE -> MovementOrder.move(new Vec3(
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble()
                ));
                case PATROL -> MovementOrder.patrol(new Vec3(
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble()
                ));
                case FOLLOW -> MovementOrder.follow(buffer.m_130259_());
                case STOP -> MovementOrder.stop();
                case HOLD -> MovementOrder.hold();
            };
            // Building the record runs MovementRequest's checks, so a negative revision or request
            // ID throws IllegalArgumentException and surfaces as a DecoderException from the catch
            // below.
            MovementRequest result = new MovementRequest(
                dimension,
                selectionRevision,
                requestId,
                queuedFlag == 1,
                order
            );
            // Checked only after the whole order is parsed, so extra data such as a fourth double
            // after a MOVE target makes the packet fail.
            requireEnd(buffer);
            return result;
        } catch (IllegalArgumentException exception) {
            throw new DecoderException("Invalid movement request", exception);
        }
    }

    public static void encodeResponse(
        MovementResponse response,
        FriendlyByteBuf buffer
    ) {
        buffer.m_130103_(response.requestId());
        buffer.writeByte(response.result().wireId());
        buffer.m_130130_(response.units().size());
        for (MovementResponse.UnitResult unit : response.units()) {
            buffer.m_130077_(unit.entityId());
            buffer.writeByte(unit.status().wireId());
            // -1 marks a unit without an attached route
            buffer.m_130130_(unit.orders() == null
                ? -1 : unit.orders().size());
            // A null route writes only the -1 count and no orders, keeping it distinct from an
            // empty route, which writes 0.
            if (unit.orders() == null) {
                continue;
            }
            for (MovementOrder order : unit.orders()) {
                // Each route order uses the same action-byte-then-payload layout as the single
                // order in encodeRequest.
                buffer.writeByte(order.action().wireId());
                switch (order.action()) {
                    case MOVE, PATROL -> {
                        buffer.writeDouble(order.target().f_82479_);
                        buffer.writeDouble(order.target().f_82480_);
                        buffer.writeDouble(order.target().f_82481_);
                    }
                    case FOLLOW ->
                        buffer.m_130077_(order.followTarget());
                    default -> {
                    }
                }
            }
        }
    }

    public static MovementResponse decodeResponse(FriendlyByteBuf buffer) {
        try {
            // Echoes the request ID; MovementResponse also allows -1 here but no other negative
            // value.
            long acknowledgement = buffer.m_130258_();
            MovementResponse.Result result =
                MovementResponse.Result.fromWireId(buffer.readUnsignedByte());
            int unitCount = buffer.m_130242_();
            // Checked before the ArrayList is sized from it, so a huge count cannot drive the
            // allocation; the MovementResponse constructor enforces the same 256 cap.
            if (unitCount < 0
                || unitCount > 256) {
                throw new DecoderException("Movement result count is outside 0..256");
            }
            ArrayList<MovementResponse.UnitResult> units = new ArrayList<>(unitCount);
            for (int i = 0; i < unitCount; i++) {
                UUID entityId = buffer.m_130259_();
                MovementResponse.UnitStatus status =
                    MovementResponse.UnitStatus.fromWireId(
                        buffer.readUnsignedByte()
                    );
                int routeSize = buffer.m_130242_();
                // -1 is the null-route marker and the upper bound matches UnitResult's
                // MovementQueue.MAX_ORDERS check. For example, -1 yields null and the loop below
                // runs zero times, while 0 yields an empty list.
                if (routeSize < -1 || routeSize > MovementQueue.MAX_ORDERS) {
                    throw new DecoderException("Invalid movement route size");
                }
                ArrayList<MovementOrder> orders = routeSize < 0
                    ? null : new ArrayList<>(routeSize);
                for (int waypoint = 0; waypoint < routeSize; waypoint++) {
                    MovementOrder order = switch (
                        MovementAction.fromWireId(buffer.readUnsignedByte())
                    ) {
                        case MOVE -> MovementOrder.move(new Vec3(buffer.readDouble(),
                            buffer.readDouble(), buffer.readDouble()));
                        case PATROL -> MovementOrder.patrol(new Vec3(buffer.readDouble(),
                            buffer.readDouble(), buffer.readDouble()));
                        case FOLLOW ->
                            MovementOrder.follow(buffer.m_130259_());
                        case STOP -> MovementOrder.stop();
                        case HOLD -> MovementOrder.hold();
                    };
                    // orders is non-null here because the loop runs only when routeSize is at
                    // least 1.
                    orders.add(order);
                }
                units.add(new MovementResponse.UnitResult(entityId, status, orders));
            }
            // The constructor also rejects repeated entity UUIDs, so a response listing the same
            // unit twice fails decoding.
            MovementResponse response =
                new MovementResponse(acknowledgement, result, units);
            requireEnd(buffer);
            return response;
        } catch (IllegalArgumentException exception) {
            throw new DecoderException("Invalid movement response", exception);
        }
    }

    /**
     * Every decode ends here; bytes still readable mean the sender wrote more than the layout
     * describes.
     */
    private static void requireEnd(FriendlyByteBuf buffer) {
        if (buffer.isReadable()) {
            throw new DecoderException("Trailing bytes in movement packet");
        }
    }
}
