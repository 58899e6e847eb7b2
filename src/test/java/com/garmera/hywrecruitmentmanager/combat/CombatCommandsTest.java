/*
 * Exercises the /hyrmcombat commands through the shared host on CombatField's floor: attack,
 * queue_attack, move, stop, stance, status and relation. Each one is checked by the text lines the
 * command returns and by CombatService's view of the unit. The units are zombies enlisted through
 * the mod's command or HYW militia, selected with /hyrmselect, and every spawned entity is
 * discarded after each test. The nested Archer and the template-marked units cover bow handling,
 * push protection, and how owner relations decide between Protected, Hostile and Neutral.
 */
package com.garmera.hywrecruitmentmanager.combat;

import static com.garmera.hywrecruitmentmanager.combat.CombatField.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.TestHost;
import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ydmsama.hundred_years_war.main.entity.entities.MilitiaEntity;
import ydmsama.hundred_years_war.main.entity.goals.TargetAttackGoal;
import ydmsama.hundred_years_war.main.entity.utils.AttackStrategy;
import ydmsama.hundred_years_war.main.utils.RelationSystem;

class CombatCommandsTest {
    /**
     * Runs after every test, pass or fail, so spawned entities and the selection never leak into
     * the next test on the shared level.
     */
    @AfterEach
    void clean() {
        CombatField.discardAll();
    }

    @Test
    void attackOrdersTheSelectedUnitAgainstItsTarget() {
        ExampleHost host = CombatField.host();
        Zombie unit = CombatField.unit(25, 0);
        Zombie enemy = CombatField.zombie(30, 0);
        CombatField.select(unit);

        // An accepted order answers "Applied" followed by one line per selected unit giving that
        // unit's outcome.
        assertEquals(List.of("Applied", unit.m_20148_() + ": Active"), host.run("/hyrmcombat attack " + enemy.m_20148_()));
        // The status row should read stance free_fight, one order, and the enemy as target.
        assertEquals(List.of(row(unit, "free_fight", 1, enemy)), host.run("/hyrmcombat status"));
        assertSame(enemy, CombatService.currentTarget(unit));
        assertTrue(CombatService.explicitlyAttacking(unit, enemy));
    }

    @Test
    void aBowUnitWithArrowVolleyOnFightsItsTargetThroughTheServerTicks() {
        ExampleHost host = CombatField.host();
        Zombie unit = CombatField.unit(25, 0);
        // The stand-ins register no bow item; any BowItem makes a bow unit, whose volley mode is read once in reach.
        unit.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(new BowItem(new Item.Properties())));
        Zombie enemy = CombatField.zombie(26, 0);
        CombatField.select(unit);

        host.run("/hyrmcombat attack " + enemy.m_20148_());
        // After one server tick the bow unit still holds the attack and its target, so the tick
        // path for bow units keeps the order.
        host.run("");
        assertEquals(List.of(row(unit, "free_fight", 1, enemy)), host.run("/hyrmcombat status"));
    }

    @Test
    void queuedAttacksWaitBehindTheActiveOrderUpToTheQueueLimit() {
        ExampleHost host = CombatField.host();
        Zombie unit = CombatField.unit(25, 0);
        Zombie first = CombatField.zombie(30, 0);
        Zombie second = CombatField.zombie(30, 4);
        CombatField.select(unit);

        host.run("/hyrmcombat attack " + first.m_20148_());
        // A queued attack leaves the active order at the head of the queue; status counts both
        // orders but still names the first target.
        assertEquals(List.of("Applied", unit.m_20148_() + ": Queued"), host.run("/hyrmcombat queue_attack " + second.m_20148_()));
        assertEquals(List.of(row(unit, "free_fight", 2, first)), host.run("/hyrmcombat status"));
        // The loop starts at 2 because the attack and one queued attack are already held, and it
        // fills the queue up to MAX_QUEUED_ORDERS. With a limit of 5, for example, it runs for 2,
        // 3 and 4, adding three orders for five in all, so the next queue_attack is rejected.
        for (int orders = 2; orders < HyrmConfig.MAX_QUEUED_ORDERS.get(); orders++) host.run("/hyrmcombat queue_attack " + second.m_20148_());
        assertEquals(List.of("Rejected", unit.m_20148_() + ": Order queue full"),
                host.run("/hyrmcombat queue_attack " + second.m_20148_()));
    }

    @Test
    void moveSendsTheUnitToFightItsWayToAPoint() {
        ExampleHost host = CombatField.host();
        Zombie unit = CombatField.unit(25, 0);
        CombatField.select(unit);

        // move takes x y z; the point 35 64 0 lies on the floor ten blocks east of the unit at x
        // 25.
        assertEquals(List.of("Applied", unit.m_20148_() + ": Active"), host.run("/hyrmcombat move 35 64 0"));
        // Only the prefix is compared, so the target part of the move's status row is left
        // unchecked.
        assertTrue(host.run("/hyrmcombat status").get(0).startsWith(unit.m_20148_() + ": stance free_fight, 1 orders"));
    }

    @Test
    void stopClearsTheUnitsOrders() {
        ExampleHost host = CombatField.host();
        Zombie unit = CombatField.unit(25, 0);
        Zombie enemy = CombatField.zombie(30, 0);
        CombatField.select(unit);
        host.run("/hyrmcombat attack " + enemy.m_20148_());

        assertEquals(List.of("Applied", unit.m_20148_() + ": Stopped"), host.run("/hyrmcombat stop"));
        assertTrue(host.run("/hyrmcombat status").get(0).startsWith(unit.m_20148_() + ": stance free_fight, 0 orders"));
        // stop also ends the explicit attack, so CombatService no longer treats the enemy as an
        // ordered target.
        assertFalse(CombatService.explicitlyAttacking(unit, enemy));
    }

    @Test
    void ceaseFireStanceHoldsFireAndDropsTheUnitsOrders() {
        ExampleHost host = CombatField.host();
        Zombie unit = CombatField.unit(25, 0);
        Zombie enemy = CombatField.zombie(30, 0);
        CombatField.select(unit);
        host.run("/hyrmcombat attack " + enemy.m_20148_());

        // cease_fire drops the held orders, leaving zero orders and no target, and it is saved
        // under STANCE_KEY in the unit's persistent data.
        assertEquals(List.of("Applied", unit.m_20148_() + ": Stance changed"), host.run("/hyrmcombat stance cease_fire"));
        assertEquals(List.of(row(unit, "cease_fire", 0, null)), host.run("/hyrmcombat status"));
        assertEquals("cease_fire", unit.getPersistentData().m_128461_(CombatService.STANCE_KEY));
    }

    @Test
    void stanceIdsNameTheStancesAndAnUnknownSavedIdHoldsFire() {
        ExampleHost host = CombatField.host();
        Zombie unit = CombatField.unit(25, 0);
        CombatField.select(unit);
        // Every stance id is accepted and shows up both in CombatService.stance and in the status
        // line.
        for (CombatStance stance : CombatStance.values()) {
            host.run("/hyrmcombat stance " + stance.id());
            assertEquals(stance, CombatService.stance(unit));
            assertTrue(host.run("/hyrmcombat status").get(0).startsWith(unit.m_20148_() + ": stance " + stance.id() + ","));
        }
        assertFalse(host.run("/hyrmcombat stance charge").contains("Applied"));
        // Since "charge" was refused, the last stance set by the loop stays in place; the expected
        // INDISCRIMINATE is therefore the final entry of CombatStance.values().
        assertEquals(CombatStance.INDISCRIMINATE, CombatService.stance(unit));

        Zombie veteran = CombatField.zombie(25, 4);
        // An id that names no stance is written before the enlist command runs, so the unit starts
        // out with it.
        veteran.getPersistentData().m_128359_(CombatService.STANCE_KEY, "charge");
        host.run("/hyrm unit enlist " + veteran.m_20148_() + " Player melee_infantry english");
        CombatField.select(veteran);
        // An unknown saved id reads as cease_fire.
        assertEquals(List.of(row(veteran, "cease_fire", 0, null)), host.run("/hyrmcombat status"));
    }

    @Test
    void ordersAreRejectedWithoutSelectionOrWithAnInvalidTarget() {
        ExampleHost host = CombatField.host();
        Zombie unit = CombatField.unit(25, 0);
        Zombie distant = CombatField.zombie(30, 300);

        // With nothing selected, each command answers with a single line and applies nothing.
        assertEquals(List.of("No units selected"), host.run("/hyrmcombat stance cease_fire"));
        assertEquals(List.of("No units selected"), host.run("/hyrmcombat status"));
        CombatField.select(unit);
        assertEquals(List.of("Invalid target"), host.run("/hyrmcombat attack " + UUID.randomUUID()));
        assertEquals(List.of("Invalid target"), host.run("/hyrmcombat attack nobody"));
        // A zombie at z 300, far outside the field, is refused with the same line as a random UUID
        // or an unparseable argument; the move to z 300 below is refused in the same way.
        assertEquals(List.of("Invalid target"), host.run("/hyrmcombat attack " + distant.m_20148_()));
        assertEquals(List.of("Invalid target"), host.run("/hyrmcombat move 30 64 300"));
        // A unit attacking itself gets past the target lookup but is refused per unit, so the
        // answer has a "Rejected" header and a line for the unit.
        assertEquals(List.of("Rejected", unit.m_20148_() + ": Invalid target"), host.run("/hyrmcombat attack " + unit.m_20148_()));
        assertTrue(host.run("/hyrmcombat status").get(0).startsWith(unit.m_20148_() + ": stance free_fight, 0 orders"));
    }

    @Test
    void nativeHywUnitsTakeTheirOrdersThroughTheirOwnAi() {
        ExampleHost host = CombatField.host();
        MilitiaEntity militia = CombatField.militia(25, 0, host.player.m_20148_());
        Zombie enemy = CombatField.zombie(30, 0);
        CombatField.select(militia);

        // For HYW militia, the stance is set as its AttackStrategy, an attack puts a
        // TargetAttackGoal at the head of its goal queue, and stop empties that queue.
        assertEquals(List.of("Applied", militia.m_20148_() + ": Stance changed"), host.run("/hyrmcombat stance free_roam"));
        assertEquals(AttackStrategy.FREE_ROAM, militia.getAttackStrategy());
        assertEquals(List.of("Applied", militia.m_20148_() + ": Active"), host.run("/hyrmcombat attack " + enemy.m_20148_()));
        assertTrue(militia.getGoalQueue().get(0) instanceof TargetAttackGoal, militia.getGoalQueue().toString());
        assertEquals(List.of("Applied", militia.m_20148_() + ": Stopped"), host.run("/hyrmcombat stop"));
        assertTrue(militia.getGoalQueue().isEmpty());
    }

    /** A skeleton as the game makes one: a bow in hand and a bow goal that shoots from 15 blocks. */
    static final class Archer extends AbstractSkeleton implements RangedAttackMob {
        /**
         * The type is built here without registration, and CombatField.spawn takes it like any
         * other EntityType.
         */
        static final EntityType<Archer> TYPE = EntityType.Builder.<Archer>m_20704_(Archer::new, MobCategory.MONSTER)
                .m_20699_(0.6F, 1.99F).m_20712_("archer");

        Archer(EntityType<Archer> type, Level level) {
            super(type, level);
            // The bow is given in the constructor, so the archer holds it from the moment it
            // exists.
            m_8061_(EquipmentSlot.MAINHAND, new ItemStack(new BowItem(new Item.Properties())));
        }

        @Override
        protected void m_8099_() {
            // A RangedBowAttackGoal at priority 4, with speed modifier 1.0, a 20-tick attack
            // interval and a 15-block attack radius.
            f_21345_.m_25352_(4, new RangedBowAttackGoal<>(this, 1.0D, 20, 15.0F));
        }

        @Override
        public void m_6504_(LivingEntity target, float power) {
        }
    }

    @Test
    void aNativeBowUnitWithVolleyOffHoldsInsideItsBowRange() {
        ExampleHost host = CombatField.host();
        Archer archer = CombatField.spawn(Archer.TYPE, 25, 0);
        JsonObject spec = TemplateCodec.GSON.toJsonTree(EntitySpec.defaults("minecraft:zombie")).getAsJsonObject();
        // Sets arrowVolley to false under behavior.extensions, which turns the volley off for this
        // unit.
        spec.getAsJsonObject("behavior").getAsJsonObject("extensions").addProperty("arrowVolley", false);
        NativeTemplateSettings.mark(archer, TemplateCodec.GSON.fromJson(spec, EntitySpec.class));
        // The enemy stands at x 35, ten blocks from the archer at x 25 and inside the goal's
        // 15-block radius.
        Zombie enemy = CombatField.zombie(35, 0);
        CombatField.select(TestHost.enlist(archer));

        host.run("/hyrmcombat attack " + enemy.m_20148_());
        for (int tick = 0; tick < 5; tick++) host.run("");
        // After five ticks the navigation check must still hold; if it fails, the message shows
        // the archer's path.
        assertTrue(archer.m_21573_().m_26571_(), "10 blocks off, the archer walked at its enemy: " + archer.m_21573_().m_26570_());
    }

    @Test
    void pushProtectionForEnemiesOnlyRefusesEnemiesButNotComrades() {
        ExampleHost host = CombatField.host();
        UUID foe = UUID.randomUUID();
        Zombie unit = CombatField.zombie(25, 0);
        JsonObject spec = TemplateCodec.GSON.toJsonTree(EntitySpec.defaults("minecraft:zombie")).getAsJsonObject();
        // Turns on unpushable in the template; the assertions below show it refuses only the enemy
        // and not the comrade.
        spec.getAsJsonObject("behavior").addProperty("unpushable", true);
        NativeTemplateSettings.mark(unit, TemplateCodec.GSON.fromJson(spec, EntitySpec.class));
        TestHost.enlist(unit);
        MilitiaEntity comrade = CombatField.militia(26, 0, host.player.m_20148_());
        MilitiaEntity enemy = CombatField.militia(26, 1, foe);
        // HOSTILE is set from foe toward the player and reset to NEUTRAL in finally, because
        // RelationSystem outlives the test.
        RelationSystem.setRelation(foe, host.player.m_20148_(), RelationSystem.RelationType.HOSTILE);
        try {
            // Entity.push's injector (ManagedFormationPushMixin) asks before one entity pushes another.
            assertTrue(CollisionPolicy.blocksPush(unit, enemy));
            assertFalse(CollisionPolicy.blocksPush(unit, comrade));
        } finally {
            RelationSystem.setRelation(foe, host.player.m_20148_(), RelationSystem.RelationType.NEUTRAL);
        }
    }

    @Test
    void relationTellsWhetherAnEntityIsProtectedHostileOrNeutral() {
        ExampleHost host = CombatField.host();
        UUID rival = UUID.randomUUID();
        Zombie unit = CombatField.unit(25, 0);
        Zombie wild = CombatField.zombie(30, 0);
        MilitiaEntity rivalSoldier = CombatField.militia(30, 4, rival);
        try {
            // The player's own enlisted unit is Protected, while a wild zombie and a stranger's
            // soldier read Neutral until the rival is made hostile.
            assertEquals(List.of("Protected"), host.run("/hyrmcombat relation " + unit.m_20148_()));
            assertEquals(List.of("Neutral"), host.run("/hyrmcombat relation " + wild.m_20148_()));
            assertEquals(List.of("Neutral"), host.run("/hyrmcombat relation " + rivalSoldier.m_20148_()));
            RelationSystem.setRelation(rival, host.player.m_20148_(), RelationSystem.RelationType.HOSTILE);
            assertEquals(List.of("Hostile"), host.run("/hyrmcombat relation " + rivalSoldier.m_20148_()));
            // An unknown UUID gives "Invalid target" rather than a relation.
            assertEquals(List.of("Invalid target"), host.run("/hyrmcombat relation " + UUID.randomUUID()));
        } finally {
            RelationSystem.setRelation(rival, host.player.m_20148_(), RelationSystem.RelationType.NEUTRAL);
        }
    }
}
