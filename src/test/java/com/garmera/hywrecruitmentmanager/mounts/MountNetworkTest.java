/*
 * Checks mount orders that start on the client. Once the rider is selected, ClientMount sends a
 * board or dismount order, and one server tick answers it and changes the real entities. The
 * result then comes back to the client copies through ClientMountSeats, PlayerMountControl or
 * CarrierState. Every test builds its units through MountField, which spawns and enlists them, and
 * the AfterEach discards them and clears the selection, because all tests share one host and
 * world. An order counts as handled once hasInFlight turns false after a tick of host.run(""),
 * whether it was carried out or refused.
 */
package com.garmera.hywrecruitmentmanager.mounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.mounts.client.CarrierState;
import com.garmera.hywrecruitmentmanager.mounts.client.CavalryAutonomyKey;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMount;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats;
import com.garmera.hywrecruitmentmanager.mounts.data.MountedPair;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.garmera.hywrecruitmentmanager.selection.client.NativeRtsActions;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import ydmsama.hundred_years_war.main.entity.entities.HywHorseEntity;

/** A mount order sent by the client's ClientMount over the mounts channel, and the seat sync the client gets back. */
class MountNetworkTest {
    /**
     * Records every mob spawned through it, so clear() can discard exactly those after each test.
     */
    private final MountField field = new MountField();

    /**
     * JUnit runs this after a failing test too, so a failed assertion leaves no soldiers, horses
     * or selection behind for the next test.
     */
    @AfterEach
    void clear() {
        field.clear();
    }

    @Test
    void clientBoardOrderIsAnsweredAndTheSeatIsSyncedToTheClient() {
        // Rider and horse stand one block apart on x and are both enlisted for the player, each
        // under the category passed to /hyrm unit enlist.
        Zombie rider = field.owned(field.zombie(70.5, -4.5), "melee_infantry");
        HywHorseEntity horse = field.owned(field.horse(71.5, -4.5), "generic");
        // This is a raw command instead of field.select, because the result is checked below on
        // the client through ClientSelection rather than through the command's reply.
        field.host().run("/hyrmselect replace " + rider.m_20148_());
        // The client world's copies are found by each server entity's m_19879_ value, and the
        // later checks compare client-side state against these copies.
        Entity clientRider = field.host().client.f_91073_.m_6815_(rider.m_19879_());
        Entity clientHorse = field.host().client.f_91073_.m_6815_(horse.m_19879_());
        // The server's replace must have reached the client before the board order is sent from
        // there.
        assertEquals(List.of(clientRider), ClientSelection.selectedEntities());

        // Board only queues the request; nothing changes on the server until the next tick handles
        // it and replies.
        ClientMount.board(horse.m_20148_());
        assertTrue(ClientMount.hasInFlight());
        field.host().run("");
        assertSame(horse, rider.m_20202_());
        // The reply arrived in the same tick that seated the rider, which cleared the in-flight
        // mark.
        assertFalse(ClientMount.hasInFlight());

        // Seat the client's copy as the tracker's passengers packet would.
        clientRider.m_7998_(clientHorse, true);
        // The binding the client derives from the seating is built from rider.m_20148_() and
        // horse.m_20148_(), with SeatSpec.AUTO.
        assertEquals(Optional.of(new MountedPair(rider.m_20148_(), horse.m_20148_(), SeatSpec.AUTO)),
                ClientMountSeats.binding(clientRider));
        // The reverse lookup goes from the horse back to its rider.
        assertSame(clientRider, ClientMountSeats.commandUnit(clientHorse));

        // Leaving the horse sends the seat's removal, which the client handles on its next tick.
        field.host().run("/hyrmmount dismount");
        field.host().client.m_91398_();
        // This is checked only after the client tick, because the removal is handled then.
        assertEquals(Optional.empty(), ClientMountSeats.binding(clientRider));
    }

    @Test
    void aDismountOrderForARiderOnFootIsRefusedAndThePlayerIsTold() {
        Zombie rider = field.owned(field.zombie(70.5, -4.5), "melee_infantry");
        field.host().run("/hyrmselect replace " + rider.m_20148_());

        // The rider was never seated, so the server refuses the order, and the request still
        // counts as answered.
        ClientMount.dismount();
        field.host().run("");
        assertFalse(ClientMount.hasInFlight());
        List<Component> messages = field.host().client.f_91074_.messages();
        // The refusal reaches the player as the newest client message, which is read from the end
        // of the list.
        assertEquals("Not mounted", messages.get(messages.size() - 1).getString());
    }

    @Test
    void autonomousKeyOfThePlayerRidingAnOwnedHorseMakesItAutonomous() {
        HywHorseEntity horse = field.owned(field.horse(71.5, -8.5), "generic");
        // The player's standing spot is saved so the finally block can put the player back after
        // the ride.
        Vec3 standing = field.host().player.m_20182_();
        try {
            // The client hears of the ride through the passengers packet, on the next tick.
            field.host().player.m_7998_(horse, true);
            field.host().run("");
            // The client player's vehicle is the client copy of the horse, and both copies are
            // checked in each round.
            Mob copy = (Mob) field.host().client.f_91074_.m_20202_();
            // V turns it autonomous on the server and on the client; V again turns it off.
            for (boolean autonomous : new boolean[]{true, false}) {
                // Each round presses the mapping once through the key command and runs one more
                // tick before both sides are compared; the first round expects true and the second
                // false.
                field.host().run("key key.hyw_recruitment_manager.autonomous_mount");
                field.host().run("");
                assertEquals(autonomous, PlayerMountControl.autonomous(horse), "server");
                assertEquals(autonomous, PlayerMountControl.autonomous(copy), "client");
            }
        } finally {
            // The player dismounts, moves back and ticks, so later tests find the player on foot
            // at the old spot on both sides.
            field.host().player.m_8127_();
            field.host().player.m_6034_(standing.f_82479_, standing.f_82480_, standing.f_82481_);
            field.host().run("");
        }
    }

    @Test
    void cavalryAutonomyKeyRoutedInTheRtsViewTogglesTheSelectedCarrier() {
        Zombie rider = field.owned(field.zombie(70.5, -12.5), "melee_infantry");
        HywHorseEntity horse = field.owned(field.horse(71.5, -12.5), "generic");
        // field.select asserts that the command reported exactly one unit selected, so a failed
        // selection stops the test here.
        field.select(rider);
        // Boarding by command seats the rider, which makes the horse the selected carrier whose
        // autonomy the key toggles.
        field.host().run("/hyrmmount board " + horse.m_20148_());
        Entity copy = field.host().client.f_91073_.m_6815_(horse.m_19879_());
        // Turning Freecam on puts the key through the RTS view routing, and the finally block
        // turns it off again even on failure.
        Freecam.setEnabled(true);
        try {
            for (boolean autonomous : new boolean[]{true, false}) {
                // Action 1 then 0 is a press and its release, and each one goes first through
                // HYW's router and then through NativeRtsActions.
                for (int action : new int[]{1, 0}) {
                    HywInputRouter.routeOwnedEvent(CavalryAutonomyKey.AUTONOMOUS_CAVALRY.getKey(), action, 0, true);
                    NativeRtsActions.routedKey(CavalryAutonomyKey.AUTONOMOUS_CAVALRY.getKey(), action);
                }
                // Two ticks pass before the server flag and the client's CarrierState are
                // compared.
                field.host().run("");
                field.host().run("");
                assertEquals(autonomous, MountService.soldierAutonomous(horse), "server");
                assertEquals(autonomous, CarrierState.autonomous(copy), "client");
            }
        } finally {
            Freecam.setEnabled(false);
        }
    }
}
