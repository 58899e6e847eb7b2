/*
 * Runs /hyrmform and /hyrmselect commands through the test host and checks both the reply strings
 * and the formation state left behind. Each test works inside a Squad opened with
 * try-with-resources, which enlists or spawns the zombies it needs. Placement is checked through
 * FormationService.status, FormationNetwork.group and MovementService formation leases. Queueing,
 * status text, clearing, an oversized member, an empty selection, a unit driven by someone else
 * and the order queue limit are checked by their replies.
 */
package com.garmera.hywrecruitmentmanager.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationShape;
import com.garmera.hywrecruitmentmanager.formation.network.FormationNetwork;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.MovementService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class FormationCommandsTest {
    private final ExampleHost host = TestHost.get();

    @Test
    void placeSetsTheSelectedUnitsInSlotsAroundTheAnchor() {
        try (Squad squad = new Squad(host)) {
            Zombie a = squad.enlist(-12.5, 4.5);
            Zombie b = squad.enlist(-14.5, 6.5);

            // The 0.5 here shows up below as the gap added between the two slots.
            assertEquals(List.of("Moving"), host.run("/hyrmform place grid -8.0 64 -3.0 2 0.5 0"));

            List<FormationService.GroupView> groups = FormationService.status(host.player);
            assertEquals(1, groups.size());
            FormationService.GroupView group = groups.get(0);
            assertEquals(FormationShape.GRID, group.spec().shape());
            // Both selected units got a slot, and no other unit did.
            assertEquals(Set.of(a.m_20148_(), b.m_20148_()),
                    group.slots().stream().map(slot -> slot.memberId()).collect(Collectors.toSet()));
            var first = group.slots().get(0).target();
            var second = group.slots().get(1).target();
            // One rank of two, centred on the anchor, a zombie's diagonal (0.6 * sqrt 2) plus the gap apart.
            assertEquals(-8.0, (first.f_82479_ + second.f_82479_) / 2, 1e-9);
            // 0.6 × 1.4142 + 0.5 ≈ 1.3485 blocks between the two slot x values.
            assertEquals(0.6 * Math.sqrt(2) + 0.5, Math.abs(first.f_82479_ - second.f_82479_), 1e-6);
            // The rank runs along x, so the first slot keeps the anchor's z of -3 and its y of 64.
            assertEquals(-3.0, first.f_82481_, 1e-9);
            assertEquals(64.0, first.f_82480_, 1e-9);
            // The unit itself records its group id, and the player holds a formation lease for a
            // member under that same group id.
            assertEquals(group.groupId(), FormationNetwork.group(a));
            assertTrue(MovementService.hasFormationLease(host.player, b.m_20148_(), group.groupId()));
        }
    }

    @Test
    void queueAddsAFormationAfterTheCurrentOne() {
        try (Squad squad = new Squad(host)) {
            squad.enlist(-12.5, 4.5);
            squad.enlist(-14.5, 6.5);
            assertEquals(List.of("Moving"), host.run("/hyrmform place line -8 64 -3"));

            // A queued order replies Queued instead of Moving and leaves the placed line as the
            // current formation.
            assertEquals(List.of("Queued"), host.run("/hyrmform queue column -4 64 -6"));

            // Status names the line, its 2 slots, the 1 queued column and the current state.
            assertEquals(List.of("Formation line: 2 slots, 1 queued, Moving"), host.run("/hyrmform status"));
        }
    }

    @Test
    void statusReportsHoldingFormationsOfTheSelectedUnitsOnly() {
        try (Squad squad = new Squad(host)) {
            Zombie unit = squad.enlist(-10.5, 0.5);
            // Before any place, the selected unit has no formation to report.
            assertEquals(List.of("No formation"), host.run("/hyrmform status"));

            // The slot is where the unit already stands, so it holds at once.
            assertEquals(List.of("Moving"), host.run("/hyrmform place line -10.5 64 0.5"));
            // Running the command with no subcommand gives the same report as status.
            assertEquals(List.of("Formation line: 1 slots, 0 queued, Holding"), host.run("/hyrmform"));

            // Once its only member is removed from the selection, status no longer reports the
            // formation.
            host.run("/hyrmselect remove " + unit.m_20148_());
            assertEquals(List.of("No formation"), host.run("/hyrmform status"));
        }
    }

    @Test
    void clearReleasesTheSelectedFormation() {
        try (Squad squad = new Squad(host)) {
            Zombie a = squad.enlist(-12.5, 4.5);
            Zombie b = squad.enlist(-14.5, 6.5);
            host.run("/hyrmform place grid -8 64 -3");
            var groupId = FormationService.status(host.player).get(0).groupId();

            // Selecting one member selects its whole formation.
            host.run("/hyrmselect clear");
            // Adding only a reports 2 selected, so b joined the selection through the shared
            // formation.
            assertEquals(List.of("2 units selected of 2 eligible"), host.run("/hyrmselect add " + a.m_20148_()));
            assertEquals(List.of("Released"), host.run("/hyrmform clear"));

            assertEquals(List.of("No formation"), host.run("/hyrmform status"));
            for (Zombie unit : List.of(a, b)) {
                // After the release, neither unit has a group, and the player holds no lease for
                // the old group id.
                assertNull(FormationNetwork.group(unit));
                assertFalse(MovementService.hasFormationLease(host.player, unit.m_20148_(), groupId));
            }
        }
    }

    @Test
    void aMemberTooWideForALayoutIsRefusedAsAnInvalidLayout() {
        try (Squad squad = new Squad(host)) {
            // An anonymous zombie subclass reports 65 by 2 for every pose; FormationLayoutTest
            // shows that a member width of 65 is refused.
            Zombie giant = squad.spawn(new Zombie(EntityType.f_20501_, host.level) {
                @Override
                public EntityDimensions m_6972_(Pose pose) {
                    return EntityDimensions.m_20395_(65.0F, 2.0F);
                }
            }, -10.5, 0.5);
            giant.m_6210_();
            squad.enlist(giant);

            // The layout refuses the width, and the command reports this as Invalid layout.
            assertEquals(List.of("Invalid layout"), host.run("/hyrmform place line -8 64 -3"));
        }
    }

    @Test
    void ordersAreRejectedWithoutSelectionForOthersUnitsAndPastTheQueueLimit() {
        try (Squad squad = new Squad(host)) {
            assertEquals(List.of("No units selected"), host.run("/hyrmform place grid -8 64 -3"));
            assertEquals(List.of("No units selected"), host.run("/hyrmform clear"));

            // A unit seated behind a carrier's driver is commanded through that driver, who is not the player's.
            Zombie carrier = squad.spawn(-16.5, -6.5);
            // The flag on the first zombie marks it as a carrier, so the seating below puts the
            // selected unit behind a driver.
            carrier.getPersistentData().m_128379_(MountService.CARRIER_KEY, true);
            Zombie driver = squad.spawn(-16.5, -6.5);
            // The driver is seated first, so the enlisted zombie seated next is not the one in
            // front.
            driver.m_7998_(carrier, true);
            Zombie seated = squad.enlist(-16.5, -6.5);
            seated.m_7998_(carrier, true);
            // The selection holds only the player's own seated unit, yet the order is refused
            // because it would go through a driver that is not the player's.
            assertEquals(List.of("Not your unit"), host.run("/hyrmform place grid -8 64 -3"));
            // Taken off the carrier before the queue part of the test.
            seated.m_8127_();

            // The active formation counts as one of the unit's 16 orders.
            host.run("/hyrmselect clear");
            squad.enlist(-12.5, 4.5);
            assertEquals(List.of("Moving"), host.run("/hyrmform place grid -8 64 -3"));
            // Placing uses 1 of the 16 orders and these 15 queued orders fill the rest, so the
            // 17th is refused.
            for (int i = 0; i < 15; i++) assertEquals(List.of("Queued"), host.run("/hyrmform queue grid -4 64 -3"));
            assertEquals(List.of("Order queue full"), host.run("/hyrmform queue grid -4 64 -3"));
        }
    }
}
