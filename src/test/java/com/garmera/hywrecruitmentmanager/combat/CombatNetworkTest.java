/*
 * Tests send combat orders from the client through CombatNetwork and check the results in three
 * places: the /hyrmcombat status output, the client's attack preview and the player's chat. Each
 * test builds a small field with CombatField, selects a unit, issues an order and then runs the
 * host with an empty command before asserting. hasInFlight reading false afterwards shows that the
 * request made its round trip. The shared field is discarded after every test, so one case's units
 * never reach the next.
 */
package com.garmera.hywrecruitmentmanager.combat;

import static com.garmera.hywrecruitmentmanager.combat.CombatField.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.combat.client.ClientCombat;
import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.combat.network.CombatNetwork;
import com.garmera.hywrecruitmentmanager.combat.network.CombatRequest;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.client.freecam.selection.TargetInfo;
import ydmsama.hundred_years_war.main.entity.utils.AttackStrategy;

class CombatNetworkTest {
    @AfterEach
    void clean() {
        // Later tests must not see this test's unit, enemy or selection.
        CombatField.discardAll();
    }

    @Test
    void clientAttackOrderReachesTheServerAndShowsItsTarget() {
        ExampleHost host = CombatField.host();
        Zombie unit = CombatField.unit(25, 0);
        Zombie enemy = CombatField.zombie(30, 0);
        CombatField.select(unit);

        // The target has to be the client's copy of the enemy, because the order starts from the
        // client side.
        ClientCombat.attack(new EntityHitResult(onClient(host, enemy)), false);
        // One empty run is enough for the order to reach the server and its answer to come back.
        host.run("");

        assertFalse(ClientCombat.hasInFlight());
        // After the attack order, status is expected to print exactly this one free_fight row
        // naming the enemy as the target.
        assertEquals(List.of(row(unit, "free_fight", 1, enemy)), host.run("/hyrmcombat status"));
        // The preview is read from the client selection handler. It must hold exactly one
        // entityTarget entry, and that entry must point at the client copy of the enemy.
        assertEquals(List.of("entityTarget"), previewOf(host, unit).stream().map(TargetInfo::getType).toList());
        assertEquals(onClient(host, enemy), previewOf(host, unit).get(0).getHywTarget());
    }

    @Test
    void clientCeaseFireOrderIsAppliedAndClearsTheAttackPreview() {
        ExampleHost host = CombatField.host();
        Zombie unit = CombatField.unit(25, 0);
        Zombie enemy = CombatField.zombie(30, 0);
        CombatField.select(unit);
        ClientCombat.attack(new EntityHitResult(onClient(host, enemy)), false);
        host.run("");

        ClientCombat.stance(AttackStrategy.CEASE_FIRE);
        // The stance order stays in flight until the next run handles it.
        assertTrue(ClientCombat.hasInFlight());
        host.run("");

        assertFalse(ClientCombat.hasInFlight());
        // Cease fire drops the target: the row now reads 0 with no target, and the unit's preview
        // entry disappears.
        assertEquals(List.of(row(unit, "cease_fire", 0, null)), host.run("/hyrmcombat status"));
        assertTrue(previewOf(host, unit).isEmpty());
    }

    @Test
    void aPointAttackTheUnitCannotMakeIsRefusedAndThePlayerIsTold() {
        ExampleHost host = CombatField.host();
        Zombie unit = CombatField.unit(25, 0);
        CombatField.select(unit);

        // A point attack on a ground position that this unit cannot carry out; the server is
        // expected to refuse it and send the chat line Unsupported.
        ClientCombat.attackPoint(new Vec3(30.5, 64, 0.5), false);
        host.run("");

        assertFalse(ClientCombat.hasInFlight());
        List<Component> messages = host.client.f_91074_.messages();
        // Only the newest chat line is checked, so messages left over from setup do not matter.
        assertEquals("Unsupported", messages.get(messages.size() - 1).getString());
    }

    @Test
    void staleWrongDimensionAndFloodingRequestsAreNotApplied() {
        ExampleHost host = CombatField.host();
        Zombie unit = CombatField.unit(25, 0);
        CombatField.select(unit);
        // The snapshot the client would order with supplies the dimension and revision reused by
        // the hand-built requests below.
        SelectionSnapshot selection = ClientSelection.readyForOrder(ClientSelection.orderIntent()).orElseThrow();
        long revision = selection.state().revision();

        // The first request is one revision ahead of the selection. The second has the right
        // revision but a different dimension. Neither may change the stance.
        CombatNetwork.send(stance(selection.dimension(), revision + 1, CombatStance.CEASE_FIRE));
        CombatNetwork.send(stance(new ResourceLocation("minecraft", "the_nether"), revision, CombatStance.CEASE_FIRE));
        // Two runs let both requests be processed before the stance is read back as still
        // FREE_FIGHT.
        host.run("");
        host.run("");
        assertEquals(CombatStance.FREE_FIGHT, CombatService.stance(unit));

        // 64 requests wait per player; the 65th is turned away.
        for (int i = 0; i < 63; i++) CombatNetwork.send(stance(selection.dimension(), revision, CombatStance.CEASE_FIRE));
        // Following 63 CEASE_FIRE requests, INDISCRIMINATE is the 64th and last one accepted, and
        // FREE_ROAM, the 65th, is turned away. The expected final stance is therefore
        // INDISCRIMINATE.
        CombatNetwork.send(stance(selection.dimension(), revision, CombatStance.INDISCRIMINATE));
        CombatNetwork.send(stance(selection.dimension(), revision, CombatStance.FREE_ROAM));
        // 66 runs give the whole queue time to drain before the stance is read.
        for (int tick = 0; tick < 66; tick++) host.run("");
        assertEquals(CombatStance.INDISCRIMINATE, CombatService.stance(unit));
    }

    private static CombatRequest stance(ResourceLocation dimension, long revision, CombatStance stance) {
        // Only the dimension, revision and stance vary; every other argument is the same for each
        // stance request in these tests.
        return new CombatRequest(dimension, revision, 1000L, CombatRequest.Action.STANCE, null, null, stance, false);
    }

    private static Entity onClient(ExampleHost host, Entity entity) {
        // Maps a server entity to its counterpart in the client level, so that client-side views
        // can be compared with server units.
        return host.client.f_91073_.m_6815_(entity.m_19879_());
    }

    private static List<TargetInfo> previewOf(ExampleHost host, Entity unit) {
        var targets = SelectionHandler.getInstance().getCombinedTargetMap().get(onClient(host, unit));
        // A unit with no entry in the combined target map gives an empty list instead of null. The
        // copy keeps assertions off the handler's live collection.
        return targets == null ? List.of() : List.copyOf(targets);
    }
}
