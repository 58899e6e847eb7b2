/*
 * Drives the /hyrmselect subcommands on the shared test host and reads the server-side selection
 * back through SelectionService.snapshot after each command. The first test steps through add,
 * toggle, remove, replace, all and clear, checking the order of ids and the count line each
 * command prints. The second test checks which units can be selected at all, and how
 * selection_range and max_selected_units limit them. Each test spawns its zombies on the floor
 * laid by AreaUnits, then discards them and clears the selection in a finally block, so a failed
 * assertion leaves no units behind for later tests.
 */
package com.garmera.hywrecruitmentmanager.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class SelectionCommandsTest {
    private final ExampleHost host = TestHost.get();

    /**
     * The list keeps the order units were added in, and the assertions below compare whole lists,
     * so that order is part of what they check.
     */
    private List<UUID> selected() {
        return SelectionService.snapshot(host.player).state().selected();
    }

    @Test
    void selectCommandsChangeTheSelectionAndPublishItToTheClient() {
        AreaUnits.floor();
        Zombie a = AreaUnits.enlisted(-45.5, 0.5);
        Zombie b = AreaUnits.enlisted(-47.5, 2.5);
        try {
            // Clearing first makes the selection start empty whatever earlier tests left, so the
            // printed count is exactly 1 after one add.
            host.run("/hyrmselect clear");
            List<String> out = host.run("/hyrmselect add " + a.m_20148_());
            assertTrue(out.get(0).startsWith("1 units selected of "), out.toString());
            assertEquals(List.of(a.m_20148_()), selected());
            // The command publishes the new selection; the client holds it as the authoritative one.
            assertTrue(ClientSelection.readyForOrder(List.of(a.m_20148_())).isPresent());

            // Toggling a unit that is not selected appends it, giving [a, b] after the earlier add
            // of a.
            host.run("/hyrmselect toggle " + b.m_20148_());
            assertEquals(List.of(a.m_20148_(), b.m_20148_()), selected());
            host.run("/hyrmselect remove " + a.m_20148_());
            assertEquals(List.of(b.m_20148_()), selected());
            // Unlike add, replace drops b, leaving only a.
            host.run("/hyrmselect replace " + a.m_20148_());
            assertEquals(List.of(a.m_20148_()), selected());
            host.run("/hyrmselect all");
            // Other owned units in range may also be picked up by all, so only containment of a
            // and b is checked, not the exact list.
            assertTrue(selected().containsAll(List.of(a.m_20148_(), b.m_20148_())), selected().toString());
            out = host.run("/hyrmselect clear");
            assertTrue(out.get(0).startsWith("0 units selected of "), out.toString());
            assertEquals(List.of(), selected());
        } finally {
            AreaUnits.discard(a, b);
        }
    }

    @Test
    void onlyOwnedUnitsInRangeAreSelectableUpToTheLimit() {
        AreaUnits.floor();
        Zombie a = AreaUnits.enlisted(-42.5, 0.5);
        Zombie b = AreaUnits.enlisted(-43.5, 1.5);
        Zombie far = AreaUnits.enlisted(-59.5, 0.5);
        // Neither zombie belongs to the player: plain is never enlisted, and foreign is enlisted
        // below for a random owner, so both must get the same rejection.
        Zombie plain = AreaUnits.spawn(-44.5, -1.5);
        Zombie foreign = AreaUnits.spawn(-45.5, -2.5);
        UnitService.enlist(foreign, UUID.randomUUID(), "english", UnitCategory.MELEE_INFANTRY, UnitRank.NORMAL);
        int range = HyrmConfig.SELECTION_RANGE.get();
        int max = HyrmConfig.MAX_SELECTED_UNITS.get();
        try {
            host.run("/hyrmselect clear");
            for (Zombie other : List.of(plain, foreign)) {
                List<String> out = host.run("/hyrmselect add " + other.m_20148_());
                assertEquals(List.of("Selection rejected: A unit is unavailable or is not under your control"), out);
            }
            assertEquals(List.of(), selected());

            // Units beyond selection_range from the player are not eligible.
            HyrmConfig.SELECTION_RANGE.set((int) Math.ceil(Math.sqrt(b.m_20280_(host.player))) + 1);
            assertTrue(far.m_20280_(host.player) > Math.pow(HyrmConfig.SELECTION_RANGE.get(), 2));
            List<String> out = host.run("/hyrmselect add " + far.m_20148_());
            assertTrue(out.get(0).startsWith("Selection rejected"), out.toString());
            // Restored at once so the limit steps below run with the usual range; the finally
            // block restores it again in case an assertion fails first.
            HyrmConfig.SELECTION_RANGE.set(range);

            // max_selected_units caps adding, and "all" takes only that many.
            HyrmConfig.MAX_SELECTED_UNITS.set(1);
            host.run("/hyrmselect add " + a.m_20148_());
            out = host.run("/hyrmselect add " + b.m_20148_());
            assertEquals(List.of("Selection rejected: Selection would exceed the maximum of 1 units"), out);
            assertEquals(List.of(a.m_20148_()), selected());
            host.run("/hyrmselect all");
            assertEquals(1, selected().size());

            // Lowering the limit trims a larger selection to its first units.
            HyrmConfig.MAX_SELECTED_UNITS.set(max);
            host.run("/hyrmselect replace " + a.m_20148_());
            host.run("/hyrmselect add " + b.m_20148_());
            // No command runs between lowering the limit and the read, so the trim to the first
            // unit, a, already shows in the next snapshot.
            HyrmConfig.MAX_SELECTED_UNITS.set(1);
            assertEquals(List.of(a.m_20148_()), selected());
        } finally {
            // Both config values are shared by every test, so they are put back before the units
            // are discarded.
            HyrmConfig.SELECTION_RANGE.set(range);
            HyrmConfig.MAX_SELECTED_UNITS.set(max);
            AreaUnits.discard(a, b, far, plain, foreign);
        }
    }
}
