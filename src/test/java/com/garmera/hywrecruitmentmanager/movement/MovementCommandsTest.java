/*
 * Drives /hyrmmove through the shared host's command line. An enlisted zombie from AreaUnits is
 * selected with /hyrmselect, given to, queue, follow and stop orders, and checked through the
 * status command, MovementService and its navigation target. Order commands answer with a line of
 * accepted, failed and skipped counts, followed by one line for each failing unit, or by a single
 * line when the whole order is refused. Each test lays the floor first and, in its finally block,
 * stops orders and discards its units, because every test shares the same world and player
 * selection.
 */
package com.garmera.hywrecruitmentmanager.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.movement.client.PathRouteOverlay;
import com.garmera.hywrecruitmentmanager.selection.AreaUnits;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class MovementCommandsTest {
    private final ExampleHost host = TestHost.get();

    /**
     * Lists one line for each selected unit with its state and order count, or the single line No
     * units selected.
     */
    private List<String> status() {
        return host.run("/hyrmmove status");
    }

    /** Ticks until the status shows the line, at most 20 ticks. */
    private void tickUntilStatus(String line) {
        // The status is checked before each tick, so no tick runs once it matches; after 20 ticks
        // the assertion below reports the last status.
        for (int i = 0; i < 20 && !status().equals(List.of(line)); i++) {
            host.run("");
        }
        assertEquals(List.of(line), status());
    }

    @Test
    void moveQueueStatusAndStop() {
        AreaUnits.floor();
        Zombie a = AreaUnits.enlisted(-45.5, 0.5);
        try {
            host.run("/hyrmselect replace " + a.m_20148_());
            // to replaces the unit's orders and starts moving at once, while queue appends, so the
            // status counts the active order plus the queued one.
            assertEquals(List.of("1 accepted, 0 failed, 0 skipped"), host.run("/hyrmmove to -50 64 5"));
            assertTrue(MovementService.isActive(a));
            assertEquals(List.of("1 accepted, 0 failed, 0 skipped"), host.run("/hyrmmove queue -55 64 5"));
            assertEquals(List.of(a.m_20148_() + ": Active (2 orders)"), status());
            // The unit's navigation heads for the first order's point.
            assertEquals(new BlockPos(-50, 64, 5), AreaUnits.pathTarget(a));

            assertEquals(List.of("1 accepted, 0 failed, 0 skipped"), host.run("/hyrmmove stop"));
            assertFalse(MovementService.isActive(a));
            // Stop clears the order and also halts the unit's navigation, not only the service's
            // record.
            assertTrue(a.m_21573_().m_26571_(), "the unit's navigation is stopped");
            // A stop also empties the queue, so the status shows 0 orders rather than 1.
            assertEquals(List.of(a.m_20148_() + ": Stopped (0 orders)"), status());
        } finally {
            AreaUnits.discard(a);
        }
    }

    @Test
    void followThePlayerByNameOrSelf() {
        AreaUnits.floor();
        Zombie a = AreaUnits.enlisted(-45.5, 0.5);
        try {
            host.run("/hyrmselect replace " + a.m_20148_());
            // self names the player who issues the command, and the stop in between ends that
            // follow before the same player is named as Player.
            assertEquals(List.of("1 accepted, 0 failed, 0 skipped"), host.run("/hyrmmove follow self"));
            assertTrue(MovementService.isFollowing(a));
            host.run("/hyrmmove stop");
            assertEquals(List.of("1 accepted, 0 failed, 0 skipped"), host.run("/hyrmmove follow Player"));
            assertTrue(MovementService.isFollowing(a));

            // A unit cannot follow itself, and an unknown name is not a target.
            assertEquals(List.of("0 accepted, 1 failed, 0 skipped", a.m_20148_() + ": Invalid target"),
                    host.run("/hyrmmove follow " + a.m_20148_()));
            // An unknown name is refused before any unit is tried, so the answer is one line with
            // no counts; following the unit's own id instead counts one failure.
            assertEquals(List.of("Look at the entity to follow, or name it"), host.run("/hyrmmove follow nobody"));
        } finally {
            host.run("/hyrmmove stop");
            AreaUnits.discard(a);
        }
    }

    @Test
    void reachingTheTargetAdvancesTheQueueThenEndsTheOrderAsArrived() {
        AreaUnits.floor();
        Zombie a = AreaUnits.enlisted(-45.5, 0.5);
        try {
            host.run("/hyrmselect replace " + a.m_20148_());
            host.run("/hyrmmove to -50 64 5");
            host.run("/hyrmmove queue -55 64 5");
            // The stand-in mob has no physics: it is put where the order leads.
            a.m_6034_(-50, 64, 5);
            // Standing on the first point finishes that order and starts the queued one, which
            // leaves 1 order.
            tickUntilStatus(a.m_20148_() + ": Active (1 orders)");
            assertEquals(new BlockPos(-55, 64, 5), AreaUnits.pathTarget(a));

            a.m_6034_(-55, 64, 5);
            // Reaching the last point ends the order as Arrived with an empty queue.
            tickUntilStatus(a.m_20148_() + ": Arrived (0 orders)");
            assertFalse(MovementService.isActive(a));
            // The arrival point becomes the unit's combat home.
            CompoundTag home = a.getPersistentData().m_128469_("hyw_recruitment_manager:home");
            // Only x and z of the stored home are checked, with a tolerance of 1e-6.
            assertEquals(-55.0, home.m_128459_("x"), 1e-6);
            assertEquals(5.0, home.m_128459_("z"), 1e-6);
        } finally {
            AreaUnits.discard(a);
        }
    }

    @Test
    void ordersAreRefusedWithoutSelectionOutOfRangeAndBeyondTheLimits() {
        AreaUnits.floor();
        Zombie a = AreaUnits.enlisted(-45.5, 0.5);
        Zombie b = AreaUnits.enlisted(-47.5, 2.5);
        // HyrmConfig values are global, so both are saved here and restored in finally so that
        // later tests see the configured limits.
        int queued = HyrmConfig.MAX_QUEUED_ORDERS.get();
        int active = HyrmConfig.MAX_ACTIVE_MOVEMENT_UNITS.get();
        try {
            host.run("/hyrmselect clear");
            // With nothing selected, every count is zero and the reason follows, and status gives
            // the same reason.
            assertEquals(List.of("0 accepted, 0 failed, 0 skipped", "No units selected"), host.run("/hyrmmove to -50 64 5"));
            assertEquals(List.of("No units selected"), status());

            // Only a is selected for the range and queue checks, and b joins later for the active
            // units check.
            host.run("/hyrmselect replace " + a.m_20148_());
            // Beyond command_range (256 blocks) from the player.
            assertEquals(List.of("0 accepted, 0 failed, 0 skipped", "Invalid target"), host.run("/hyrmmove to -300 64 0"));

            // max_queued_orders counts the active order.
            HyrmConfig.MAX_QUEUED_ORDERS.set(2);
            // With the limit at 2, the active order and one queued order fill it, so the third
            // order is refused for a and the status keeps 2 orders.
            host.run("/hyrmmove to -50 64 5");
            host.run("/hyrmmove queue -52 64 5");
            assertEquals(List.of("0 accepted, 1 failed, 0 skipped", a.m_20148_() + ": Order queue full"),
                    host.run("/hyrmmove queue -55 64 5"));
            assertEquals(List.of(a.m_20148_() + ": Active (2 orders)"), status());

            // max_active_units: a already moves and may be re-ordered; b would be one unit too many.
            HyrmConfig.MAX_ACTIVE_MOVEMENT_UNITS.set(1);
            host.run("/hyrmselect add " + b.m_20148_());
            // Follow is accepted for a, which already moves, without exceeding the limit of 1; b
            // is refused, and its reason line also reads Order queue full.
            assertEquals(List.of("1 accepted, 1 failed, 0 skipped", b.m_20148_() + ": Order queue full"),
                    host.run("/hyrmmove follow self"));
            assertFalse(MovementService.isActive(b));
        } finally {
            // The limits are restored before stop and discard, so a failure in those steps still
            // leaves the config as it was.
            HyrmConfig.MAX_QUEUED_ORDERS.set(queued);
            HyrmConfig.MAX_ACTIVE_MOVEMENT_UNITS.set(active);
            host.run("/hyrmmove stop");
            AreaUnits.discard(a, b);
        }
    }

    @Test
    void pathDebugFillsTheClientsRouteOverlayForAMovedUnitUntilTurnedOff() throws ReflectiveOperationException {
        AreaUnits.floor();
        Zombie a = AreaUnits.enlisted(-45.5, 0.5);
        // nodes is a static field, so it is read with get(null), and setAccessible lets the test
        // read it whatever its access modifier is.
        Field overlay = PathRouteOverlay.class.getDeclaredField("nodes");
        overlay.setAccessible(true);
        try {
            host.run("/hyrmselect replace " + a.m_20148_());
            host.run("/hyrmmove to -50 64 5");
            // The return value is not used; the call is made before debug is switched on.
            AreaUnits.pathTarget(a);
            // true comes first, because the overlay must fill when debug is turned on and then
            // empty when it is turned off.
            for (String enabled : List.of("true", "false")) {
                // The debug command prints nothing when it succeeds.
                assertEquals(List.of(), host.run("/hyw_path debug " + enabled));
                // Five ticks give the route time to reach the client before the overlay is read.
                for (int i = 0; i < 5; i++) host.run("");
                // The overlay is expected to be empty only for false.
                assertEquals(enabled.equals("false"), ((List<?>) overlay.get(null)).isEmpty(), "overlay with debug " + enabled);
            }
            // The bool argument parser refuses any value other than true or false with this
            // message.
            assertTrue(host.run("/hyw_path debug maybe").get(0).startsWith("Invalid bool, expected true or false"));
        } finally {
            host.run("/hyrmmove stop");
            AreaUnits.discard(a);
        }
    }
}
