/*
 * Checks move orders sent from the client by ClientMovement. The order carries the client's
 * selection to the server, which either carries it out or rejects it and answers. The client then
 * shows the result in the player's messages and keeps or drops the order's target marker.
 * selectOnClient selects a unit as a click would and lets that selection reach the server before
 * any order is sent.
 */
package com.garmera.hywrecruitmentmanager.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.movement.client.ClientMovement;
import com.garmera.hywrecruitmentmanager.selection.AreaUnits;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.client.freecam.selection.TargetInfo;

class MovementNetworkTest {
    /**
     * This is a hit on the centre of the top face of block (-50, 63, 5): the order it makes aims
     * at the block above, (-50, 64, 5), while the marker keeps the hit block.
     */
    private static final BlockHitResult FLOOR_PICK =
            new BlockHitResult(new Vec3(-49.5, 64, 5.5), Direction.UP, new BlockPos(-50, 63, 5), false);

    private final ExampleHost host = TestHost.get();

    /** Selects the unit on the client, as a click would, and waits out the client's send interval for orders. */
    private Entity selectOnClient(Zombie unit) throws InterruptedException {
        Entity copy = AreaUnits.tracked(unit);
        // The server selection is cleared first, so the client's add leaves exactly this unit
        // selected.
        host.run("/hyrmselect clear");
        ClientSelection.addEntities(List.of(copy));
        // The selection is read from the server, so this checks that the client's change arrived
        // there.
        assertEquals(List.of(unit.m_20148_()), SelectionService.snapshot(host.player).state().selected());
        host.run("");
        Thread.sleep(150);
        return copy;
    }

    private static Set<TargetInfo> markers(Entity unit) {
        // Units without markers give an empty set, and Set.copyOf takes a snapshot that can be
        // compared with Set.of.
        return Set.copyOf(SelectionHandler.getInstance().getCombinedTargetMap().getOrDefault(unit, new CopyOnWriteArraySet<>()));
    }

    /** The latest message on the client player's action bar. */
    private String lastMessage() {
        List<Component> messages = host.client.f_91074_.messages();
        // This throws if the client has no messages yet.
        return messages.get(messages.size() - 1).getString();
    }

    @Test
    void aClientMoveOrderIsCarriedOutByTheServerAndAnswered() throws InterruptedException {
        AreaUnits.floor();
        Zombie a = AreaUnits.enlisted(-45.5, 0.5);
        try {
            Entity copy = selectOnClient(a);
            ClientMovement.move(FLOOR_PICK, false);
            assertTrue(ClientMovement.hasInFlight(), "the order was sent");
            // One tick both handles the order on the server and delivers the answer to the client.
            host.run("");
            assertFalse(ClientMovement.hasInFlight(), "the server answered");
            // The answer's counts reach the client as its latest message.
            assertEquals("1 accepted, 0 failed, 0 skipped", lastMessage());
            assertEquals(List.of(a.m_20148_() + ": Active (1 orders)"), host.run("/hyrmmove status"));
            assertEquals(new BlockPos(-50, 64, 5), AreaUnits.pathTarget(a));
            // The accepted order keeps its target marker on the client.
            assertEquals(Set.of(new TargetInfo("target", new BlockPos(-50, 63, 5), null)), markers(copy));
        } finally {
            host.run("/hyrmmove stop");
            // The HYW selection handler's set is emptied here, so the next test does not start
            // with this copy in it.
            SelectionHandler.getInstance().getSelectedEntities().clear();
            AreaUnits.discard(a);
        }
    }

    @Test
    void anOrderForASelectionThatChangedMeanwhileIsRejected() throws InterruptedException {
        AreaUnits.floor();
        Zombie a = AreaUnits.enlisted(-45.5, 0.5);
        Zombie b = AreaUnits.enlisted(-47.5, 2.5);
        try {
            Entity copy = selectOnClient(a);
            ClientMovement.move(FLOOR_PICK, false);
            assertTrue(ClientMovement.hasInFlight(), "the order was sent");
            // The selection changes on the server before the order is handled there.
            host.run("/hyrmselect add " + b.m_20148_());
            // No empty tick runs here, because running the add command also handles the pending
            // order after the selection has changed.
            assertFalse(ClientMovement.hasInFlight(), "the server answered");
            // Neither unit moves, because the order is rejected as a whole rather than applied to
            // the old or the new selection.
            assertFalse(MovementService.isActive(a));
            assertFalse(MovementService.isActive(b));
            assertEquals(Set.of(), markers(copy), "the client dropped the order's marker");
            assertEquals("Order rejected: The selection changed", lastMessage());
        } finally {
            SelectionHandler.getInstance().getSelectedEntities().clear();
            AreaUnits.discard(a, b);
        }
    }
}
