/*
 * Encodes and decodes selection requests and responses as symmetric field sequences. Each decoder
 * reads fields in the exact order its encoder wrote them, bounds every list count and string
 * length, and rejects leftover bytes. IllegalArgumentException thrown while building the records
 * becomes DecoderException. A request carries the dimension, revision, request id and selected
 * ids. A response carries the dimension, revision, acknowledged id, eligible entries and selected
 * ids.
 */
package com.garmera.hywrecruitmentmanager.selection.network;

import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.selection.state.SelectionState;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class SelectionPackets {
    /**
     * Applied to the dimension string both when writing and when reading.
     */
    private static final int MAX_DIMENSION_LENGTH = 256;

    private SelectionPackets() {
    }

    public static void encodeRequest(SelectionRequest request, FriendlyByteBuf buffer) {
        buffer.m_130072_(request.dimension().toString(), MAX_DIMENSION_LENGTH);
        buffer.m_130103_(request.revision());
        buffer.m_130103_(request.requestId());
        writeUuids(buffer, request.selected());
    }

    public static SelectionRequest decodeRequest(FriendlyByteBuf buffer) {
        try {
            // Java evaluates constructor arguments left to right, so the reads happen in the order
            // the encoder wrote them: dimension, revision, request id, ids.
            SelectionRequest request = new SelectionRequest(
                readDimension(buffer),
                buffer.m_130258_(),
                buffer.m_130258_(),
                readUuids(buffer));
            requireEnd(buffer);
            return request;
        } catch (IllegalArgumentException exception) {
            throw new DecoderException("Invalid selection request", exception);
        }
    }

    public static void encodeResponse(SelectionResponse response, FriendlyByteBuf buffer) {
        SelectionSnapshot snapshot = response.snapshot();
        buffer.m_130072_(snapshot.dimension().toString(), MAX_DIMENSION_LENGTH);
        buffer.m_130103_(snapshot.state().revision());
        buffer.m_130103_(response.acknowledgedRequestId());
        // Eligible entries are count-prefixed; the decoder accepts at most
        // SelectionSnapshot.MAX_ELIGIBLE of them.
        buffer.m_130130_(snapshot.eligible().size());
        for (SelectionSnapshot.Entry entry : snapshot.eligible()) {
            buffer.m_130130_(entry.entityId());
            buffer.m_130077_(entry.entityUuid());
            // The category id is capped at 32 characters on both sides and mapped back through
            // UnitCategory.fromId.
            buffer.m_130072_(entry.category().id(), 32);
        }
        writeUuids(buffer, snapshot.state().selected());
    }

    public static SelectionResponse decodeResponse(FriendlyByteBuf buffer) {
        try {
            ResourceLocation dimension = readDimension(buffer);
            long revision = buffer.m_130258_();
            long acknowledgedRequestId = buffer.m_130258_();
            // The count is checked before the list is allocated, so the initial capacity never
            // exceeds the maximum.
            int count = readCount(buffer, SelectionSnapshot.MAX_ELIGIBLE);
            List<SelectionSnapshot.Entry> eligible = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                // Arguments are read left to right as entity id, UUID and category, matching the
                // encoder's per-entry order.
                eligible.add(new SelectionSnapshot.Entry(
                    buffer.m_130242_(),
                    buffer.m_130259_(),
                    UnitCategory.fromId(buffer.m_130136_(32))));
            }
            // Selected ids are read after the eligible loop, matching the encoder's final
            // writeUuids call.
            SelectionResponse response = new SelectionResponse(new SelectionSnapshot(dimension,
                new SelectionState(revision, readUuids(buffer)), eligible), acknowledgedRequestId);
            requireEnd(buffer);
            return response;
        } catch (IllegalArgumentException exception) {
            throw new DecoderException("Invalid selection response", exception);
        }
    }

    private static ResourceLocation readDimension(FriendlyByteBuf buffer) {
        return new ResourceLocation(buffer.m_130136_(MAX_DIMENSION_LENGTH));
    }

    private static int readCount(FriendlyByteBuf buffer, int maximum) {
        // The decoded count can come out negative, so both bounds are checked; a count from 0 to
        // maximum inclusive passes.
        int count = buffer.m_130242_();
        if (count < 0 || count > maximum) {
            throw new DecoderException("Selection list size is outside 0.." + maximum);
        }
        return count;
    }

    private static List<UUID> readUuids(FriendlyByteBuf buffer) {
        // Selected lists in requests and responses share the SelectionState.MAX_SELECTED bound.
        int count = readCount(buffer, SelectionState.MAX_SELECTED);
        List<UUID> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            result.add(buffer.m_130259_());
        }
        return result;
    }

    private static void writeUuids(FriendlyByteBuf buffer, List<UUID> ids) {
        // Writes the count first, then each id in list order, which is the layout readUuids
        // expects.
        buffer.m_130130_(ids.size());
        ids.forEach(buffer::m_130077_);
    }

    private static void requireEnd(FriendlyByteBuf buffer) {
        // Leftover bytes mean the sender used a different layout, so the whole packet is rejected.
        if (buffer.isReadable()) {
            throw new DecoderException("Trailing bytes in selection packet");
        }
    }
}
