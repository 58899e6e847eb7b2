/*
 * Exercises the /hyrmmount commands through a MountField, which spawns zombies, HYW horses and
 * siege entities, marks them as the player's units of a given category, and selects them. Each
 * test runs a command through the host and compares its reply lines, then checks the resulting
 * entity state: vehicle, passengers, persistent data, movement orders and seat types. A rejected
 * order answers "Rejected" followed by a reason for each unit, while a problem with the selection
 * as a whole comes back as a single line. The field is cleared after every test so entities and
 * selections do not carry over.
 */
package com.garmera.hywrecruitmentmanager.mounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.data.CostOption;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.runtime.TemplateSpawner;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;
import com.garmera.hywrecruitmentmanager.mounts.siege.TransportNetwork;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;

import java.util.List;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ydmsama.hundred_years_war.main.entity.entities.HywHorseEntity;
import ydmsama.hundred_years_war.main.entity.entities.SiegeEngineerEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.EngineerOperatedSiegeEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.SiegeTowerEntity;
import ydmsama.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import ydmsama.hundred_years_war.main.registry.HywEntityRegistry;

/** The /hyrmmount commands on zombie soldiers and HYW horses that the player owns and selected. */
class MountCommandsTest {
    /**
     * JUnit creates a new test instance per test method by default, so each test gets a fresh
     * MountField.
     */
    private final MountField field = new MountField();

    @AfterEach
    void clear() {
        // Runs after each test, whether it passed or failed, so a failing test's units do not stay
        // in the world.
        field.clear();
    }

    @Test
    void boardPutsTheSelectedRiderOnItsHorse() {
        // The rider at x 70.5 and the horse at 71.5 stand one block apart, inside boarding reach,
        // so the command boards at once instead of ordering an approach.
        Zombie rider = field.owned(field.zombie(70.5, 0.5), "melee_infantry");
        HywHorseEntity horse = field.owned(field.horse(71.5, 0.5), "generic");
        field.select(rider);

        // Reply lines begin with the rider's UUID, so the expected text is built from it.
        assertEquals(List.of(rider.m_20148_() + ": Boarded"), field.host().run("/hyrmmount board " + horse.m_20148_()));
        assertSame(horse, rider.m_20202_());
        // Boarding through the command also marks the pair as managed: the rider as a managed
        // rider and the horse as an army carrier.
        assertTrue(MountService.isManagedRider(rider));
        assertTrue(MountService.isArmyCarrier(horse));
    }

    @Test
    void aPlayerRidingAnArmyCarrierControlsIt() {
        Zombie rider = field.owned(field.zombie(70.5, 0.5), "melee_infantry");
        HywHorseEntity horse = field.owned(field.horse(71.5, 0.5), "generic");
        field.select(rider);
        field.host().run("/hyrmmount board " + horse.m_20148_());
        // After the dismount the horse stays an army carrier with no rider, so the player can take
        // the seat.
        field.host().run("/hyrmmount dismount");
        // The player's position is saved so the finally block can restore it; the range check in
        // later tests is measured from the player.
        Vec3 standing = field.host().player.m_20182_();
        // The player mounts directly rather than through the command, and the horse must then
        // report the player as its controlling passenger.
        field.host().player.m_7998_(horse, true);
        try {
            assertSame(field.host().player, horse.m_6688_());
        } finally {
            // The player is unmounted and moved back even if the assertion fails, so the next test
            // does not start with the player on a horse.
            field.host().player.m_8127_();
            field.host().player.m_6034_(standing.f_82479_, standing.f_82480_, standing.f_82481_);
        }
    }

    @Test
    void aRangedUnitBoardingASiegeTowerTakesARangedSeat() {
        // The ranged_infantry category is what must put this unit in the tower's RANGED seat.
        Zombie archer = field.owned(field.zombie(70.5, 0.5), "ranged_infantry");
        SiegeTowerEntity tower = field.owned(
                field.spawn(HywEntityRegistry.SIEGE_TOWER.get().m_20615_(field.host().level), 71.5, 0.5), "siege");
        field.select(archer);
        assertEquals(List.of(archer.m_20148_() + ": Boarded"), field.host().run("/hyrmmount board " + tower.m_20148_()));
        assertEquals(MultiSeatVehicle.SeatType.RANGED, tower.getSeatForEntity(archer).orElseThrow().getType());
    }

    @Test
    void statusListsTheSelectedPairsAndSeatChangesShowInIt() {
        Zombie rider = field.owned(field.zombie(70.5, 0.5), "melee_infantry");
        HywHorseEntity horse = field.owned(field.horse(71.5, 0.5), "generic");
        field.select(rider);
        // With the rider selected but not mounted, status answers with a single line.
        assertEquals(List.of("Not mounted"), field.host().run("/hyrmmount status"));
        field.host().run("/hyrmmount board " + horse.m_20148_());
        String pair = rider.m_20148_() + " rides " + horse.m_20148_();
        assertEquals(List.of(pair + " (seat auto)"), field.host().run("/hyrmmount status"));

        // The manual seat stores the offset 1, 0.5, -2; status echoes it as doubles, and
        // /hyrmmount without arguments gives the same status line.
        assertEquals(List.of(rider.m_20148_() + ": Seat changed"), field.host().run("/hyrmmount seat manual 1 0.5 -2"));
        assertEquals(List.of(pair + " (seat 1.0, 0.5, -2.0)"), field.host().run("/hyrmmount"));
        assertEquals(List.of(rider.m_20148_() + ": Seat changed"), field.host().run("/hyrmmount seat auto"));
        // The horse selected alone stands for its rider.
        field.select(horse);
        assertEquals(List.of(pair + " (seat auto)"), field.host().run("/hyrmmount status"));
    }

    @Test
    void aManualSeatPlacesTheRiderWhenTheHorsePositionsIt() {
        Zombie rider = field.owned(field.zombie(70.5, 0.5), "melee_infantry");
        HywHorseEntity horse = field.owned(field.horse(71.5, 0.5), "generic");
        field.select(rider);
        field.host().run("/hyrmmount board " + horse.m_20148_());
        field.host().run("/hyrmmount seat manual 1 0.5 -2");

        // Entity.positionRider's injector (ManagedSkillCarryMixin) hands each placement to the seat runtime.
        MountSeatRuntime.apply(horse, rider);
        // The horse stands at 71.5, 64, 0.5 and faces +z, so one block to its right is x 70.5,
        // half a block up is y 64.5, and two blocks behind is z -1.5.
        assertEquals(new Vec3(70.5, 64.5, -1.5), rider.m_20182_(), "one block right of and two behind the facing horse");
    }

    @Test
    void dismountReleasesTheRiderAndForgetsThePair() {
        Zombie rider = field.owned(field.zombie(70.5, 0.5), "melee_infantry");
        HywHorseEntity horse = field.owned(field.horse(71.5, 0.5), "generic");
        field.select(rider);
        field.host().run("/hyrmmount board " + horse.m_20148_());
        assertSame(horse, rider.m_20202_());

        // Dismounting also removes the rider's MountService.DATA_KEY entry, which is why status
        // then reports nothing mounted.
        assertEquals(List.of(rider.m_20148_() + ": Dismounted"), field.host().run("/hyrmmount dismount"));
        assertNull(rider.m_20202_());
        assertTrue(horse.m_20197_().isEmpty());
        assertFalse(rider.getPersistentData().m_128441_(MountService.DATA_KEY));
        assertEquals(List.of("Not mounted"), field.host().run("/hyrmmount status"));
        // Nothing left to leave or re-seat.
        assertEquals(List.of("Rejected", rider.m_20148_() + ": Not mounted"), field.host().run("/hyrmmount dismount"));
        assertEquals(List.of("Rejected", rider.m_20148_() + ": Not mounted"), field.host().run("/hyrmmount seat auto"));
    }

    @Test
    void riderOutsideBoardingReachGetsAnApproachOrderAndBoardsOnceThere() {
        // The horse's boarding radius is 3 widths (about 4.2 blocks); the rider stands 5 blocks away.
        Zombie rider = field.owned(field.zombie(66.5, 0.5), "melee_infantry");
        HywHorseEntity horse = field.owned(field.horse(71.5, 0.5), "generic");
        field.select(rider);
        // Five blocks is beyond the 4.2-block radius, so the rider gets a movement order instead
        // of a seat.
        assertEquals(List.of(rider.m_20148_() + ": Approaching"), field.host().run("/hyrmmount board " + horse.m_20148_()));
        assertNull(rider.m_20202_());
        assertTrue(MovementService.isActive(rider));

        // The stand-in has no physics: put the rider where its approach would end, and let the server tick.
        rider.m_6034_(70.0, 64.0, 0.5);
        // The rider now stands 1.5 blocks from the horse, and one ticked run lets the pending
        // approach board it.
        field.host().run("");
        assertSame(horse, rider.m_20202_());
        assertTrue(MountService.isManagedRider(rider));
    }

    @Test
    void theBoardRangeSettingBoundsTheBoardingReach() {
        // The shared config value is saved and restored in finally, so later tests see the
        // original range.
        int range = HyrmConfig.MOUNT_BOARD_RANGE.get();
        Zombie rider = field.owned(field.zombie(68.5, 0.5), "melee_infantry");
        HywHorseEntity horse = field.owned(field.horse(71.5, 0.5), "generic");
        field.select(rider);
        try {
            // At range 1 a rider three blocks away must approach, although three blocks is inside
            // the horse's 4.2-block radius from the earlier test.
            HyrmConfig.MOUNT_BOARD_RANGE.set(1);
            assertEquals(List.of(rider.m_20148_() + ": Approaching"), field.host().run("/hyrmmount board " + horse.m_20148_()));
        } finally {
            HyrmConfig.MOUNT_BOARD_RANGE.set(range);
        }
    }

    @Test
    void anApproachIsDroppedOnceItsMinuteIsOver() {
        Zombie rider = field.owned(field.zombie(66.5, 0.5), "melee_infantry");
        HywHorseEntity horse = field.owned(field.horse(71.5, 0.5), "generic");
        field.select(rider);
        assertEquals(List.of(rider.m_20148_() + ": Approaching"), field.host().run("/hyrmmount board " + horse.m_20148_()));

        // Ticks past the minute the approach may last, so the approach has expired by the time the
        // rider arrives.
        for (int tick = 0; tick < 1201; tick++) field.host().server.m_5705_(() -> false);
        // Moving the rider into reach now must not board, which shows the order was dropped rather
        // than still waiting.
        rider.m_6034_(70.0, 64.0, 0.5);
        field.host().run("");
        assertNull(rider.m_20202_());
        assertFalse(MovementService.isActive(rider));
    }

    @Test
    void anUnloadOrderWithNoGroundToUnloadOnIsDroppedOnceItExpires() {
        // A siege template built from zombie defaults with an automatic seat and a single cost
        // option, named Free, that has no items.
        UnitTemplate wagon = new UnitTemplate("hyw_recruitment_manager:tmount_wagon", "Wagon", UnitCategory.SIEGE, "english",
                EntitySpec.defaults("minecraft:zombie"), null, SeatSpec.AUTO, List.of(new CostOption("Free", List.of())), 0, 1,
                UnitRank.NORMAL, null);
        // The wagon stands on a lone block: there is no ground anywhere around to set its passenger down on.
        TestHost.floor(76, 76, 6, 6, false);
        Vec3 at = new Vec3(76.5, 64, 6.5);
        // spawnRecruitment must report success; the wagon is then taken as the first mob within
        // half a block of the spawn point.
        assertTrue(TemplateSpawner.spawnRecruitment(field.host().level, at, field.host().player.m_20148_(), wagon, false,
                field.host().player.m_20148_()));
        Mob vehicle = field.host().level.m_6443_(Mob.class, new AABB(at, at).m_82400_(0.5), mob -> true).get(0);
        try {
            Zombie rider = field.owned(field.zombie(76.5, 7.5), "melee_infantry");
            field.select(rider);
            assertEquals(List.of(rider.m_20148_() + ": Boarded"), field.host().run("/hyrmmount board " + vehicle.m_20148_()));
            field.select(vehicle);
            // The request carries the overworld key, the selection's current revision and the
            // target point; after one tick the wagon's destination must be that point.
            TransportNetwork.send(new TransportNetwork.Request(Level.f_46428_.m_135782_(),
                    SelectionService.snapshot(field.host().player).state().revision(), at));
            field.host().run("");
            assertEquals(at, CustomSiegeTransport.destination(vehicle));

            // After these ticks the unload order has expired without an unload, and with it the
            // destination.
            for (int tick = 0; tick < 2401; tick++) field.host().server.m_5705_(() -> false);
            assertNull(CustomSiegeTransport.destination(vehicle));
        } finally {
            // The wagon is removed in finally, so a failed assertion still leaves no vehicle
            // behind.
            vehicle.m_146870_();
        }
    }

    @Test
    void boardingIsRejectedForBadMountsSelectionsAndTakenSeats() {
        Zombie rider = field.owned(field.zombie(70.5, 0.5), "melee_infantry");
        Zombie other = field.owned(field.zombie(70.5, -2.5), "melee_infantry");
        HywHorseEntity horse = field.owned(field.horse(71.5, 0.5), "generic");
        HywHorseEntity second = field.owned(field.horse(71.5, 2.5), "generic");
        // stray is spawned but never owned, which gives the Not your unit case; distant is 300
        // blocks out along z, past the command range.
        HywHorseEntity stray = field.horse(71.5, 4.5);
        HywHorseEntity distant = field.owned(field.horse(70.5, 300.5), "generic");
        // A unit owned with the special category is not a kind of mount the command supports.
        Zombie special = field.owned(field.zombie(71.5, 6.5), "special");
        String id = rider.m_20148_() + ": ";

        // The checks below test one rule each: an empty selection, ownership, range, mount kind, a
        // rider named as its own mount, and an unknown UUID.
        field.host().run("/hyrmselect clear");
        assertEquals(List.of("No units selected"), field.host().run("/hyrmmount board " + horse.m_20148_()));
        field.select(rider);
        assertEquals(List.of("Rejected", id + "Not your unit"), field.host().run("/hyrmmount board " + stray.m_20148_()));
        // More than the command range (256 blocks) from the player.
        assertEquals(List.of("Rejected", id + "Out of range"), field.host().run("/hyrmmount board " + distant.m_20148_()));
        assertEquals(List.of("Rejected", id + "Unsupported mount"), field.host().run("/hyrmmount board " + special.m_20148_()));
        assertEquals(List.of("Rejected", id + "Invalid mount"), field.host().run("/hyrmmount board " + rider.m_20148_()));
        assertEquals(List.of("Rejected", id + "Invalid mount"),
                field.host().run("/hyrmmount board 00000000-0000-0000-0000-00000000000a"));
        field.host().run("/hyrmselect add " + other.m_20148_());
        // With two riders selected the whole command is refused, answered by one line with no
        // Rejected.
        assertEquals(List.of("Select exactly one rider"), field.host().run("/hyrmmount board " + horse.m_20148_()));

        field.select(rider);
        assertEquals(List.of(id + "Boarded"), field.host().run("/hyrmmount board " + horse.m_20148_()));
        // Once boarded, the rider cannot board a second horse and stays on the first.
        assertEquals(List.of("Rejected", id + "Occupied"), field.host().run("/hyrmmount board " + second.m_20148_()));
        assertSame(horse, rider.m_20202_());
        // A boarded army mount keeps its template's single seat.
        field.select(other);
        assertEquals(List.of("Rejected", other.m_20148_() + ": Seat full"),
                field.host().run("/hyrmmount board " + horse.m_20148_()));
        assertEquals(List.of(rider), horse.m_20197_());
        assertNull(other.m_20202_());
    }

    @Test
    void siegeEngineerBoardsTheSiegeEngineIntoItsOperatorSeat() {
        SiegeEngineerEntity engineer = field.owned(
                field.spawn(HywEntityRegistry.SIEGE_ENGINEER.get().m_20615_(field.host().level), 74.5, 0.5), "siege");
        EngineerOperatedSiegeEntity engine = field.owned(
                field.spawn(HywEntityRegistry.SIEGE_ENGINE.get().m_20615_(field.host().level), 75.5, 0.5), "siege");
        field.select(engineer);

        // Boarding puts the engineer in the operator seat, which is what makes the engine report
        // an operational crew.
        assertEquals(List.of(engineer.m_20148_() + ": Boarded"), field.host().run("/hyrmmount board " + engine.m_20148_()));
        assertSame(engine, engineer.m_20202_());
        assertTrue(engine.hasOperationalCrew());
    }

    @Test
    void siegeModeIsSwitchedOnlyOnOwnedSiegeEngines() {
        EngineerOperatedSiegeEntity engine = field.owned(
                field.spawn(HywEntityRegistry.SIEGE_ENGINE.get().m_20615_(field.host().level), 75.5, 0.5), "siege");
        HywHorseEntity horse = field.owned(field.horse(70.5, 0.5), "generic");
        field.host().run("/hyrmselect clear");
        assertEquals(List.of("No units selected"), field.host().run("/hyrmmount siege on"));

        // Siege mode is switched on directly so that switching it off can be tested; switching it
        // on through the command needs a crew, and this engine has none.
        engine.setSiegeModeEnabled(true);
        field.select(engine);
        assertEquals(List.of(engine.m_20148_() + ": Crew required"), field.host().run("/hyrmmount siege on"));
        assertEquals(List.of(engine.m_20148_() + ": Siege mode changed"), field.host().run("/hyrmmount siege off"));
        assertFalse(engine.isSiegeModeEnabled());

        field.select(horse);
        // A horse has no siege mode, so the command names that as the reason.
        assertEquals(List.of(horse.m_20148_() + ": Unsupported siege mode"), field.host().run("/hyrmmount siege off"));
    }
}
