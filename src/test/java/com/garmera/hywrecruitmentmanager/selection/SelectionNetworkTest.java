/*
 * Checks the client-to-server path of the selection. ClientSelection.addEntities sends the
 * client's picked entities, and SelectionNetwork.sendSelection sends raw requests that carry a
 * revision. The first test follows a pick from the client into the server state and back into both
 * the client's selection and HYW's SelectionHandler. The second test shows that a request built on
 * an old revision is ignored, and that two requests sent in one tick are applied across two ticks.
 */
package com.garmera.hywrecruitmentmanager.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.garmera.hywrecruitmentmanager.selection.network.SelectionNetwork;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;

class SelectionNetworkTest {
    private final ExampleHost host = TestHost.get();

    private SelectionSnapshot server() {
        return SelectionService.snapshot(host.player);
    }

    @Test
    void unitsPickedOnTheClientAreSelectedByTheServer() {
        AreaUnits.floor();
        Zombie a = AreaUnits.enlisted(-45.5, 0.5);
        Zombie b = AreaUnits.enlisted(-47.5, 2.5);
        // addEntities takes the client's copies, so the client must first be sent a by entity
        // tracking.
        Entity clientA = AreaUnits.tracked(a);
        try {
            host.run("/hyrmselect clear");
            ClientSelection.addEntities(List.of(clientA));
            // The server already holds a right after the call, before any further tick runs.
            assertEquals(List.of(a.m_20148_()), server().state().selected());
            // The server's answer, handled on the client's next tick, is the client's authoritative selection,
            // shown in HYW's selection.
            host.run("");
            assertTrue(ClientSelection.readyForOrder(List.of(a.m_20148_())).isPresent());
            assertEquals(List.of(clientA), SelectionHandler.getInstance().getSelectedEntities());
        } finally {
            // Discarding the units does not empty HYW's client list, so it is cleared here to keep
            // it from leaking into later tests.
            SelectionHandler.getInstance().getSelectedEntities().clear();
            AreaUnits.discard(a, b);
        }
    }

    @Test
    void staleAndSameTickRequestsDoNotOverwriteTheSelection() {
        AreaUnits.floor();
        Zombie a = AreaUnits.enlisted(-45.5, 0.5);
        Zombie b = AreaUnits.enlisted(-47.5, 2.5);
        UUID idA = a.m_20148_();
        UUID idB = b.m_20148_();
        try {
            host.run("/hyrmselect replace " + idA);
            // This revision is read before the add of idB moves the server on, so the request sent
            // with it is stale and the selection stays [idA, idB].
            long old = server().state().revision();
            host.run("/hyrmselect add " + idB);
            SelectionNetwork.sendSelection(server().dimension(), old, 50, List.of(idB));
            assertEquals(List.of(idA, idB), server().state().selected());

            // One request is handled per server tick; a second one in the same tick waits for the next.
            host.run("");
            long current = server().state().revision();
            // This request carries the current revision, so it applies within this tick and leaves
            // [idA].
            SelectionNetwork.sendSelection(server().dimension(), current, 51, List.of(idA));
            // Sent in the same tick, this request waits; it carries current + 1 and is applied on
            // the next tick, replacing the selection with [idB].
            SelectionNetwork.sendSelection(server().dimension(), current + 1, 52, List.of(idB));
            assertEquals(List.of(idA), server().state().selected());
            host.run("");
            assertEquals(List.of(idB), server().state().selected());
        } finally {
            AreaUnits.discard(a, b);
        }
    }
}
