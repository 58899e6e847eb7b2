/*
 * Covers the formation network path from the client side. ClientFormation sends a request, one
 * host tick lets the server handle it and answer, and the test then reads server state through
 * FormationService and client state through FormationNetwork.group on the client's entity.
 * Hand-built FormationRequests with a wrong revision or dimension must change nothing.
 * FormationPackets byte buffers check that an encoded request decodes to an equal one, and that
 * decoding refuses trailing bytes, an unknown action, a bad flag byte and slots on a rejection.
 */
package com.garmera.hywrecruitmentmanager.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.formation.client.ClientFormation;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationLayout;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationShape;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationSpec;
import com.garmera.hywrecruitmentmanager.formation.network.FormationNetwork;
import com.garmera.hywrecruitmentmanager.formation.network.FormationPackets;
import com.garmera.hywrecruitmentmanager.formation.network.FormationRequest;
import com.garmera.hywrecruitmentmanager.formation.network.FormationResponse;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FormationNetworkTest {
    private final ExampleHost host = TestHost.get();

    @Test
    void clientPlacesAndReleasesTheSelectedUnitsThroughTheFormationChannel() {
        try (Squad squad = new Squad(host)) {
            var a = squad.enlist(-12.5, 4.5);
            var b = squad.enlist(-14.5, 6.5);
            Vec3 anchor = new Vec3(-6, 64, -2);

            // placeAt returns true once the request is sent, and the request counts as in flight
            // until its answer arrives.
            assertTrue(ClientFormation.placeAt(anchor));
            assertTrue(ClientFormation.hasInFlight());
            // One tick carries the request to the server and the answer back, which clears the
            // in-flight state.
            host.run("");
            assertFalse(ClientFormation.hasInFlight());
            List<FormationService.GroupView> groups = FormationService.status(host.player);
            assertEquals(1, groups.size());
            // The group's anchor equals the one the client sent.
            assertEquals(anchor, groups.get(0).anchor());
            assertEquals(Set.of(a.m_20148_(), b.m_20148_()),
                    groups.get(0).slots().stream().map(FormationLayout.Slot::memberId).collect(Collectors.toSet()));
            Entity seen = host.client.f_91073_.m_6815_(a.m_19879_());
            // The client's copy of a, looked up by entity id, shows the same group id, so
            // membership reaches the client.
            assertEquals(groups.get(0).groupId(), FormationNetwork.group(seen));

            assertTrue(ClientFormation.release());
            host.run("");
            assertFalse(ClientFormation.hasInFlight());
            assertTrue(FormationService.status(host.player).isEmpty());
            // The release also clears the group on that same client copy.
            assertNull(FormationNetwork.group(seen));
        }
    }

    @Test
    void anAnchorWithNoGroundIsRefusedAndThePlayerIsTold() {
        try (Squad squad = new Squad(host)) {
            squad.enlist(-12.5, 4.5);

            // The test relies on there being no ground under this anchor at z 60.
            assertTrue(ClientFormation.placeAt(new Vec3(-6, 64, 60)));
            host.run("");
            assertTrue(FormationService.status(host.player).isEmpty());
            List<Component> messages = host.client.f_91074_.messages();
            // The refusal is the last message the client player received.
            assertEquals("Invalid terrain", messages.get(messages.size() - 1).getString());
        }
    }

    @Test
    void requestsForAnotherRevisionOrDimensionChangeNothing() {
        try (Squad squad = new Squad(host)) {
            squad.enlist(-12.5, 4.5);
            var selection = SelectionService.snapshot(host.player);
            var spec = new FormationSpec(FormationShape.LINE, 2, 0.5, 0);
            Vec3 anchor = new Vec3(-6, 64, -2);

            // The first request has the current dimension but a revision one past the selection's;
            // the second has the current revision but the nether.
            FormationNetwork.send(new FormationRequest(selection.dimension(), selection.state().revision() + 1, 1L,
                    FormationRequest.Action.PLACE, anchor, spec, false));
            host.run("");
            FormationNetwork.send(new FormationRequest(new ResourceLocation("minecraft", "the_nether"),
                    selection.state().revision(), 2L, FormationRequest.Action.PLACE, anchor, spec, false));
            host.run("");
            // Neither mismatched request created a formation.
            assertTrue(FormationService.status(host.player).isEmpty());
        }
    }

    @Test
    void packetsDecodeWhatWasEncodedAndRejectMalformedBytes() {
        var dimension = host.level.m_46472_().m_135782_();
        var request = new FormationRequest(dimension, 3L, 9L, FormationRequest.Action.PLACE, new Vec3(1.5, 64, -2.5),
                new FormationSpec(FormationShape.WEDGE, 4, 1.0, 90F, 12.0), true);
        FriendlyByteBuf buf = buffer();
        FormationPackets.encodeRequest(request, buf);
        assertEquals(request, FormationPackets.decodeRequest(buf));

        FriendlyByteBuf trailing = buffer();
        FormationPackets.encodeRequest(request, trailing);
        // One extra byte after a complete request is enough to fail decoding.
        trailing.writeByte(0);
        assertThrows(DecoderException.class, () -> FormationPackets.decodeRequest(trailing));

        FriendlyByteBuf unknownAction = header(dimension);
        // Action byte 6 is refused.
        unknownAction.writeByte(6);
        unknownAction.writeBoolean(false);
        assertThrows(DecoderException.class, () -> FormationPackets.decodeRequest(unknownAction));

        FriendlyByteBuf badFlag = header(dimension);
        badFlag.writeByte(FormationRequest.Action.RELEASE.wireId());
        // A RELEASE request has no anchor or spec after its action, so this byte is read as the
        // flag, and 2 is refused.
        badFlag.writeByte(2);
        assertThrows(DecoderException.class, () -> FormationPackets.decodeRequest(badFlag));

        // A rejection carries no slots.
        FriendlyByteBuf rejectedWithSlots = buffer();
        FormationPackets.encodeResponse(new FormationResponse(9L, true, "moving",
                List.of(new FormationLayout.Slot(UUID.randomUUID(), Vec3.f_82478_, 0F))), rejectedWithSlots);
        // The test relies on byte 1 being the accepted flag; zeroing it leaves a rejection that
        // still carries one slot.
        rejectedWithSlots.setByte(1, 0);
        assertThrows(DecoderException.class, () -> FormationPackets.decodeResponse(rejectedWithSlots));
    }

    private static FriendlyByteBuf buffer() {
        // A heap buffer that grows as bytes are written.
        return new FriendlyByteBuf(Unpooled.buffer());
    }

    /**
     * Writes the dimension and the two longs that open a request, so the next byte written lands
     * where the action is read.
     */
    private static FriendlyByteBuf header(ResourceLocation dimension) {
        FriendlyByteBuf buf = buffer();
        // The dimension uses the same length cap that the decoder reads with.
        buf.m_130072_(dimension.toString(), FormationPackets.MAX_DIMENSION_LENGTH);
        buf.m_130103_(3L);
        buf.m_130103_(9L);
        return buf;
    }
}
